package com.cyremex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache file FILENAME into a new map and hands it to AudioCacheService. */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
		String result = "FILE_NOT_FOUND";
		try {
			if (!AudioCacheService.isNotFound(this, filename)) {
				AudioCacheMap map = AudioCacheMap.read(this, filename);
				result = "CANCELLED";
				if (!this.cancelled) {
					// Put before LOADED: the service's receiver switches to the map under this name
					AudioCacheService.putCacheMap(filename, map);
					result = "LOADED";
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			result = "ERROR";
		}
		FileDownloader.broadcast(this, result, intent);
	}
}
