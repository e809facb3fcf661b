package com.cyremex.songs.lasthits;

interface TagCallback {
	/**
	 * Called on the main thread with the file's tag, or null where it has none.
	 */
	void onTagRead(AudioTag tag);
}
