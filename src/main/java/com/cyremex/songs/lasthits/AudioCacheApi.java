package com.cyremex.songs.lasthits;

import android.app.PendingIntent;

/** What a bound client may ask of the audio cache. */
public interface AudioCacheApi {
	void updateProgress(String url, int progress);

	void setItemStatus(String url, CacheItem.CacheItemStatus status);

	boolean download(String url, boolean forceDownload, boolean playOnDownloadSuccess, PendingIntent intent);

	void markCached(String url, boolean isCached);
}
