package com.cyremex.songs.lasthits;

/**
 * The ID3v1 tag of an audio file.
 */
final class AudioTag {
	final String artist;
	final String album;
	final String year;

	AudioTag(String paramArtist, String paramAlbum, String paramYear) {
		this.artist = paramArtist;
		this.album = paramAlbum;
		this.year = paramYear;
	}
}
