/*
 * A callback for a cache item's new download status, keyed by URL.
 */
package com.cyremex.songs.lasthits;

public interface StatusListener {
	void onStatusChanged(String url, CacheItem.CacheItemStatus status);
}
