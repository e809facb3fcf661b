/*
 * Keeps one CacheItem per URL in a concurrent map that a loader thread and the main thread may
 * share. Setters create items through item(), status changes also go to the listener, and
 * mergeFrom folds another map into this one, deleting duplicate files through the callback. write
 * and read store the items in a binary format, in the same field order.
 */
package com.cyremex.songs.lasthits;

import android.content.Context;
import android.os.Environment;

import com.cyremex.songs.lasthits.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/** The cache's items by URL. Setters add an item that is not there yet. */
public class AudioCacheMap {
	/**
	 * Has no delete callback, so mergeFrom into it never deletes a file.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface DeleteCallback {
		void onFileDeleted(String key, String fileName, boolean deleted);
	}

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
	StatusListener statusCallback;
	DeleteCallback deleteCallback;

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	private CacheItem item(String url) {
		CacheItem item = this.items.get(url);
		if (item == null) {
			// When another thread adds the URL between get and putIfAbsent, its item is kept and
			// returned, so both callers change the same object.
			CacheItem old = this.items.putIfAbsent(url, item = new CacheItem(url));
			if (old != null) {
				item = old;
			}
		}
		return item;
	}

	void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	void setStatus(String url, CacheItemStatus status) {
		item(url).status = status;
		// Read into a local once, so a listener cleared between the check and the call cannot
		// cause a NullPointerException.
		StatusListener listener = this.statusCallback;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	void setPath(String url, String path) {
		item(url).filePath = path;
	}

	void setCached(String url, boolean cached) {
		item(url).cached = cached;
	}

	boolean isCached(String url) {
		CacheItem item = this.items.get(url);
		return item != null && item.cached;
	}

	String getFilePath(String url) {
		CacheItem item = this.items.get(url);
		return item != null ? item.filePath : "";
	}

	boolean hasItem(String url) {
		return this.items.containsKey(url);
	}

	CacheItem getItem(String url) {
		CacheItem item = this.items.get(url);
		// An unknown URL gets a new item with key "" that is not stored in the map.
		return item != null ? item : CacheItem.empty();
	}

	String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "lasthits/cache").getPath();
	}

	/** A file in the cache folder named from the URL: its hash and last segment. */
	String createFilePath(String url) {
		// Example: "x/y/My Song (1).mp3" gives "My_Song__1_.mp3"; the URL's hash prefix keeps
		// files of the same name from different URLs apart.
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes the other's items that this lacks (or holds without a file). Where both hold a file for
	 * one URL at different paths, the other's file is deleted.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (CacheItem theirs : other.items.values()) {
			CacheItem mine = this.items.get(theirs.key);
			// An uncached item of ours is replaced by a cached one of theirs; where only ours is
			// cached, or both are uncached, ours stays.
			if (mine == null || (!mine.cached && theirs.cached)) {
				this.items.put(theirs.key, theirs);
			}
			else if (mine.cached && theirs.cached && !mine.filePath.equals(theirs.filePath)) {
				File file = new File(theirs.filePath);
				DeleteCallback callback = this.deleteCallback;
				if (file.exists() && callback != null) {
					// The file is deleted only when a callback is set, and the callback learns
					// whether the deletion worked.
					callback.onFileDeleted(theirs.key, theirs.filePath, file.delete());
				}
			}
		}
	}

	/** Writes the items to the app-private file (openFileOutput). */
	void write(Context context, String filename) throws IOException {
		// A snapshot, so the count written always equals the number of entries that follow, even
		// if the map changes meanwhile.
		CacheItem[] all = this.items.values().toArray(new CacheItem[0]);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(all.length);
			for (CacheItem item : all) {
				out.writeUTF(item.key);
				out.writeUTF(item.filePath);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}

	/** Reads what write() wrote into a new map; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of zero or less yields an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = new CacheItem(in.readUTF());
				item.filePath = in.readUTF();
				item.cached = in.readBoolean();
				// A status name not in CacheItemStatus makes valueOf throw
				// IllegalArgumentException, not IOException.
				item.status = CacheItemStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(item.key, item);
			}
		}
		return map;
	}
}
