package com.cyremex.songs.lasthits;

/**
 * The ID3v1 tag of an audio file.
 */
final class AudioTag {
	final String artist;
	final String album;
	final String year;

	AudioTag(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
