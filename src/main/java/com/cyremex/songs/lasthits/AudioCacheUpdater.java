package com.cyremex.songs.lasthits;

import android.content.Intent;

import com.cyremex.songs.lasthits.CacheItem.CacheItemStatus;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its map in
 * memory, or read from the file) and saves it as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.cyremex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.KEY");
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			try {
				if (map == null) {
					map = AudioCacheMap.read(this, filename);
				}
			} catch (IOException e) {
				FileDownloader.broadcast(this, "ERROR", intent);
				return;
			}
			map.setPath(key, intent.getStringExtra("com.cyremex.songs.lasthits.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItemStatus.DOWNLOADED);
			save(filename, map, intent);
		}
	}
}
