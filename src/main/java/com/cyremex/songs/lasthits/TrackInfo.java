package com.cyremex.songs.lasthits;

/**
 * Track info read from a Shoutcast server's status page: the song now playing, split into artist
 * and title at " - ".
 */
final class TrackInfo {
	final String artist;
	final String title;
	final String song;

	TrackInfo(String paramSong) {
		int i = paramSong.indexOf(" - ");
		this.song = paramSong;
		this.artist = i < 0 ? "" : paramSong.substring(0, i);
		this.title = i < 0 ? paramSong : paramSong.substring(i + 3);
	}
}
