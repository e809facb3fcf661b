package com.cyremex.songs.lasthits;

/**
 * Track info read from a Shoutcast server's status page: the song now playing, split into artist
 * and title at " - ".
 */
final class TrackInfo {
	final String artist;
	final String title;
	final String song;

	TrackInfo(String song) {
		int i = song.indexOf(" - ");
		this.song = song;
		this.artist = i < 0 ? "" : song.substring(0, i);
		this.title = i < 0 ? song : song.substring(i + 3);
	}
}
