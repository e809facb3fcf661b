package com.cyremex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/** Writes the map AudioCacheService holds under FILENAME to that file. Runs in the foreground. */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Its own id: the service's download notification must outlive this one
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
		save(filename, AudioCacheService.getCacheMap(filename), intent);
	}

	/** Writes the map unless destroyed first, and broadcasts SAVED, ERROR or CANCELLED. */
	final void save(String filename, AudioCacheMap map, Intent intent) {
		String result = "CANCELLED";
		if (!this.cancelled) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		FileDownloader.broadcast(this, result, intent);
	}
}
