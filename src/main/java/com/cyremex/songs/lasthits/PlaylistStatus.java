package com.cyremex.songs.lasthits;

/**
 * What the playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
