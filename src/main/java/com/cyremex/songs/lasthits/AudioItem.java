package com.cyremex.songs.lasthits;

/**
 * One track: its URL, title, description and track type (an entry of R.array.track_types).
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String paramFile, String paramTitle, String paramDescription, String paramType) {
		this.file = paramFile;
		this.title = paramTitle;
		this.description = paramDescription;
		this.type = paramType;
	}
}
