package com.cyremex.songs.lasthits;

/**
 * One track: its URL, title, description and track type (an entry of R.array.track_types).
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
