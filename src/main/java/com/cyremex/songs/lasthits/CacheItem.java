package com.cyremex.songs.lasthits;

/** One cached URL: where its file is, whether it is there, and how its download goes. */
public class CacheItem {
	public enum CacheItemStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	public final String key;
	public String filePath = "";
	public boolean cached;
	public CacheItemStatus status = CacheItemStatus.READY;
	public int progress;

	CacheItem(String key) {
		this.key = key;
	}

	static CacheItem empty() {
		return new CacheItem("");
	}
}
