package com.cyremex.songs.lasthits;

/**
 * Only a holder: the program has no player. It keeps the playlist the playlist manager last
 * loaded or expanded.
 */
public class AudioService {
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
