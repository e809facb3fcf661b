/*
 * Downloads one file per intent on the IntentService's worker thread and reports each step as a
 * local broadcast. broadcast() is also used by AudioCacheLoader and AudioCacheSaver; it hands back
 * the starting intent's extras, plus TOTAL_BYTES, PROGRESS_BYTES or ERROR_MESSAGE once these are
 * added.
 */
package com.cyremex.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Downloads FROM_URI to TO_PATH, through a temporary file renamed once complete. */
public class FileDownloader extends IntentService {
	/**
	 * Set by onDestroy on the main thread and read in the worker loop, hence volatile.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Sends "<sender's class>.broadcast.<what>" with all the extras of the intent the sender was
	 * started with, so they are handed back.
	 */
	static void broadcast(Context sender, String what, Intent intent) {
		// Example: AudioCacheSaver sending "SAVED" gives
		// "com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.SAVED"; AudioCacheUpdater gets its
		// own class name through getClass().
		Intent broadcast = new Intent(sender.getClass().getName() + ".broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(sender).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra("com.cyremex.songs.lasthits.extra.TO_PATH"));
		// An existing target is reported DOWNLOADED with no request unless OVERWRITE is set.
		if (file.exists() && !intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.OVERWRITE", false)) {
			broadcast(this, "DOWNLOADED", intent);
			return;
		}
		broadcast(this, "DOWNLOADING", intent);
		// Bytes go to ".part" first, so TO_PATH only ever appears complete.
		File temp = new File(file.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.cyremex.songs.lasthits.extra.ACCEPT_HEADER"));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyremex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
				// Parameters are cut off: "audio/mpeg; charset=x" is checked as "audio/mpeg".
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type: " + type);
				}
				// getContentLength gives -1 when the server sends no length.
				intent.putExtra("com.cyremex.songs.lasthits.extra.TOTAL_BYTES", (long) connection.getContentLength());
				byte[] buffer = new byte[8192];
				long done = 0, lastProgress = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (this.cancelled) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// lastProgress starts at 0, so the first chunk broadcasts PROGRESS at once;
					// after that, at most every 500 ms.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						intent.putExtra("com.cyremex.songs.lasthits.extra.PROGRESS_BYTES", done);
						broadcast(this, "PROGRESS", intent);
					}
				}
			} finally {
				connection.disconnect();
			}
			// A cancelled download broadcasts CANCELLED, and the finally block removes the partial
			// file.
			if (this.cancelled) {
				broadcast(this, "CANCELLED", intent);
			}
			else if (temp.renameTo(file)) {
				broadcast(this, "DOWNLOADED", intent);
			}
			else {
				// A failed rename is reported as ERROR through the catch below.
				throw new IOException("Unable to write " + file);
			}
		} catch (IOException e) {
			intent.putExtra("com.cyremex.songs.lasthits.extra.ERROR_MESSAGE", e.getMessage());
			broadcast(this, "ERROR", intent);
		} finally {
			// After a successful rename the temporary file no longer exists; otherwise this
			// removes the partial download.
			temp.delete();
		}
	}
}
