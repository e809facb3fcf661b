/*
 * Keeps a map of cached audio files keyed by URL and runs a foreground Android service that fills
 * it, handing the real work to other services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) through intents. Their results come back over LocalBroadcastManager, where
 * the four inner receivers update the current map and re-broadcast them as AudioCache broadcasts.
 * The current map is cacheMap, backed by the file named currentFilename. The static cacheMaps lets
 * maps be handed to the saver and found again by filename. Downloads are counted in
 * activeDownloads and pendingDownloads: the service is in the foreground while any run, and it
 * saves the current map once the count returns to zero.
 */
package com.cyremex.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyremex.songs.lasthits.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static registry from cache filename to map, created on first putCacheMap. saveFile registers
	 * a map here before starting AudioCacheSaver, whose intent carries only the filename.
	 * switchCache looks here for a map that is already loaded.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Cache file behind cacheMap; empty until switchCache sets it. Download results carry the
	 * filename that was current when the download started, and the receivers compare it against
	 * this field.
	 */
	String currentFilename	=	"";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys of downloads in flight. The field is reset to null whenever the set empties, so null
	 * and empty both mean nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads counted as running. Each completion path decrements it and clamps it at 0;
	 * reaching 0 saves the current map and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Filename whose load waits for the running save. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR.
	 */
	private String pendingFilename			=	"";
	/**
	 * File being loaded; loadFile ignores repeat requests for it until a loader result resets it
	 * to "". It starts as null, and onCreate sets it to "".
	 */
	private String loadingFilename;
	/**
	 * File being saved; saveFile ignores repeat requests for it until a saver result resets it to
	 * "".
	 */
	private String savingFilename;
	/**
	 * Millisecond time of the last status change or merged load; compared with lastSave to decide
	 * whether a save is needed.
	 */
	private long lastActivity;
	private long lastSave;
	/**
	 * Optional extra listener that statusCallback forwards each change to after broadcasting; null
	 * means none.
	 */
	private StatusListener statusListener;

	/**
	 * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast carrying a
	 * localized message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public final void	onFileDeleted(String key,String fileName, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key,fileName);
			}
			else {
				broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,fileName));
			}
		}
	};

	/**
	 * Placeholder map built at construction. onCreate keeps it, only attaching statusCallback,
	 * unless it is null or AudioCacheMap.EMPTY; switchCache replaces it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Stamping lastActivity first makes hasActivitySinceSave true, so the next saveCurrent writes
	 * the map. The STATUS_CHANGE broadcast carries the enum name, so receivers must parse it back
	 * with CacheItemStatus.valueOf.
	 */
	private StatusListener statusCallback =	new StatusListener() {

		@Override
		public final void	onStatusChanged(String url,CacheItemStatus status) {
			lastActivity = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.cyremex.songs.lasthits.extra.STATUS", status.name());
			broadcast.putExtra("com.cyremex.songs.lasthits.extra.FILE", url);
			broadcastManager.sendBroadcast(broadcast);
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	};


	/**
	 * A null map unregisters the filename instead of storing it. Null or empty filenames are
	 * ignored, so the registry is never created for them.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				}
				else {
					cacheMaps.remove(filename);
				}
			}

		}
	}


	/**
	 * Reads the flag that markNotFound wrote. Unlike markNotFound, there is no null check here, so
	 * callers must pass a non-null filename.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Skips the save when nothing changed since the last SAVED result.
	 */
	private void saveCurrent() {
		if (hasActivitySinceSave()) {
			saveFile(currentFilename,cacheMap);
		}
	}

	/**
	 * A save for the file already being saved is dropped. A save for another file overwrites
	 * savingFilename, so the saver receiver then ignores results from the earlier save. The map is
	 * registered before the saver starts, which lets the saver reach it by filename even if this
	 * service later drops cacheMap.
	 */
	private void saveFile(String filename, AudioCacheMap cacheToSave) {
		if (filename != null && filename.length() > 0 && cacheToSave != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename,cacheToSave);
			intent.putExtra("com.cyremex.songs.lasthits.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name and before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Persists a per-file flag in the private "AudioCacheService" preferences. apply() writes
	 * asynchronously, but isNotFound sees the value at once through the same SharedPreferences
	 * object.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs .edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The comparison is strict: with lastActivity = 1000 and lastSave = 1000 there is nothing to
	 * save.
	 */
	private boolean hasActivitySinceSave() {
		return lastActivity > lastSave;
	}

	/**
	 * One builder is created lazily and shared. Text and progress set by later callers stay on it,
	 * so download resets the text to "" before each build. The "audio_cache" channel it names is
	 * created in onCreate on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * A set, so a key reported twice (by download and by DOWNLOADING) is stored once.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * Generic error with an empty FILE extra and no message. Used when a downloader or loader
	 * result gives no text.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves the current map under the given name even when that name is not currentFilename.
	 */
	final void saveCache(String filename) {
		saveFile(filename,cacheMap);
	}

	/**
	 * Like setItemStatus and markCached, this is a no-op once onDestroy has set cacheMap to null.
	 */
	@Override
	public final void updateProgress(String url, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(url, progress);
		}
	}

	@Override
	public final void setItemStatus(String url, CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(url,status);
		}
	}

	final void broadcastDownloaded(String key, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.FROM_URI", key);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * If no map is registered for newFilename, a fresh empty map is created, registered and loaded
	 * asynchronously, and it stays empty until the loader answers. Otherwise the registered map is
	 * reused with this service's callbacks attached. With dontDeleteOld, the outgoing map's
	 * entries are merged into it; without it, the outgoing map is simply dropped here.
	 * currentFilename is updated last. The LOADED broadcast is asynchronous, so it is still
	 * matched against the new name.
	 */
	final void switchCache(String newFilename, boolean dontDeleteOld) {
		AudioCacheMap otherCache = getCacheMap(newFilename);
		if (otherCache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusCallback = statusCallback;
			putCacheMap(newFilename, cacheMap);
			loadFile(newFilename);
		}
		else {
			otherCache.deleteCallback = deleteCallback;
			otherCache.statusCallback = statusCallback;
			if (dontDeleteOld && cacheMap != null && otherCache != cacheMap) {
				otherCache.mergeFrom(cacheMap);
			}
			cacheMap = otherCache;
		}
		currentFilename = newFilename;
	}

	/**
	 * Returns true if the URL is already pending, if it is already cached with its file on disk
	 * (ALREADY_IN_CACHE is broadcast), or if a download was started. Returns false for a null or
	 * empty URL, a destroyed service, or no network. forceDownload skips the cache check only; the
	 * downloader is always sent OVERWRITE false.
	 */
	@Override
	public final boolean download(String url, boolean forceDownload, boolean playOnDownloadSuccess,PendingIntent intent) {
		// A repeated request neither starts a second download nor counts it again.
		if (isPending(url)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null && url != null && url.length() > 0) {
			if (!forceDownload) {
				// An entry marked cached whose file has disappeared falls through to a fresh
				// download.
				if (cacheMap.isCached(url)) {
					String existingFilepath =	cacheMap.getFilePath(url);
					File existingFile =	new File(existingFilepath);
					if (existingFile.exists()) {
						cacheMap.setStatus(url,CacheItemStatus.READY);
						Intent broadcast = new Intent();
						broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.cyremex.songs.lasthits.extra.FROM_URI", url);
						broadcast.putExtra("com.cyremex.songs.lasthits.extra.TO_PATH", existingFilepath);
						broadcastManager.sendBroadcast(broadcast);
						return true;
					}
				}
			}
			// With no network the status is left as it was and false is returned.
			if (NetworkUtil.isAvailable()) {
				cacheMap.setStatus(url,CacheItemStatus.QUEUED);
				File dir = new File(cacheMap.getCacheDirectory());
				// The mkdirs result is ignored, since the directory usually exists already.
				dir.mkdirs();
				String filename =	cacheMap.createFilePath(url);
				// Recording the path first makes getFilePath(url) return the target, which is
				// passed to the downloader on the next lines.
				cacheMap.setPath(url, filename);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.FROM_URI", url);
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.TO_PATH", cacheMap.getFilePath(url));
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY", playOnDownloadSuccess);
				// Tags the download with the cache that started it, so results can still be
				// matched after switchCache changes currentFilename.
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
				if (intent != null) {
					downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY_INTENT", intent);
				}
				downloadIntent.putExtra("com.cyremex.songs.lasthits.extra.OVERWRITE", false);
				ArrayList<String> unacceptableList =	new ArrayList<>();
				unacceptableList.add("text/html");
				downloadIntent.putStringArrayListExtra("com.cyremex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES",unacceptableList);
				// Each later DOWNLOADED, CANCELLED or ERROR for the current cache or a pending key
				// decrements this count. startForeground is called for every started download and
				// reuses the same notification id.
				activeDownloads++;
				startForeground(R.id.audio_download_notification,notification);
				startService(downloadIntent);
				addPending(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignored while the same file is loading. Unlike saves, the loader is started as a plain
	 * service. A deferred pendingFilename for this same file is cleared so it is not loaded twice.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.cyremex.songs.lasthits.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	final void broadcastDeleted(String key, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.FROM_URI", key);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public final void markCached(String url,boolean isCached) {
		if (cacheMap != null) {
			cacheMap.setCached(url,isCached);
		}
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);

	}

	/**
	 * Null-safe: returns false when nothing is pending or the key is null.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binders wrap this instance, so bound clients call the AudioCacheApi methods directly on
		// the service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because every receiver registration and broadcast below goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >=	Build.VERSION_CODES.O) {
			NotificationChannel channel		=	new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);

		}
		// AudioCacheMap.EMPTY is treated as a sentinel and replaced, so callbacks are never
		// attached to the shared empty instance.
		if (cacheMap == null || cacheMap ==	AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusCallback	=	statusCallback;
		// Each receiver is created and registered only when its field is null, so a receiver is
		// never registered twice. The loader and saver guards also reset their in-flight
		// filenames.
		if (downloaderReceiver == null) {
			IntentFilter filter	=	new IntentFilter("com.cyremex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyremex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyremex.songs.lasthits.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyremex.songs.lasthits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyremex.songs.lasthits.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver	=	new FileDownloaderReceiver();
			if (downloaderReceiver !=	null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter	=	new IntentFilter("com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver	=	new AudioCacheSaverReceiver();
			if (saverReceiver !=	null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename	=	"";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter	=	new IntentFilter("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver	=	new AudioCacheLoaderReceiver();
			if (loaderReceiver !=	null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename	=	"";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter	=	new IntentFilter("com.cyremex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyremex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver	=	new AudioCacheUpdaterReceiver();
			if (updaterReceiver !=	null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result reaches a half-torn-down service.
	 * savingFilename is cleared before saveCurrent, so the final save is not skipped as a
	 * duplicate. The map stays in cacheMaps for the saver, so its callbacks are detached to stop
	 * it calling back into this destroyed instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename	=	"";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename	=	"";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	/**
	 * Expects a non-null intent with an action. START and SET_ITEM are accepted but do nothing.
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing; if both are
	 * empty, saveFile and loadFile ignore the request. START_NOT_STICKY means the system does not
	 * restart the service just to redeliver nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.cyremex.songs.lasthits.AudioCache.action.START")) {
		}
		else if (action.equals("com.cyremex.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0 ) {
					filename	=	currentFilename;
				}
			}
			// With ONLY_IF_CHANGED true, the save is skipped unless a status changed since the
			// last SAVED.
			boolean onlyIfChanged = intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasActivitySinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.cyremex.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0 ) {
					filename	=	currentFilename;
				}
			}
			loadFile(filename);
		}
		else if (action.equals("com.cyremex.songs.lasthits.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.cyremex.songs.lasthits.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
			// The OVERWRITE extra becomes forceDownload, which bypasses the already-cached
			// shortcut.
			boolean forceDownload = intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.OVERWRITE", false);
			boolean playOnDownloadSuccess = intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY_INTENT");
			download(key,forceDownload,playOnDownloadSuccess,playIntent);
		}
		else if (action.equals("com.cyremex.songs.lasthits.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
			deleteCachedFile(url);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plain queueing: the cache check applies, with no autoplay and no PendingIntent.
	 */
	public final	boolean	queueDownload(String url) {
		return	download(url,false,false,null);
	}

	/**
	 * Returns true whenever the URL is marked cached: after starting an asynchronous delete, after
	 * resetting an entry whose file is already gone, or when the stored path is empty, which
	 * leaves the entry unchanged. Returns false for an uncached URL or a destroyed service. On a
	 * successful delete the entry becomes uncached and READY and DELETED is broadcast.
	 */
	public final	boolean	deleteCachedFile(final String url) {
		if (cacheMap != null  && url != null && url.length() > 0) {
			if (cacheMap.isCached(url)) {
				final String fileName =	cacheMap.getFilePath(url);
				if (fileName != null && fileName.length() > 0) {
					File file = new File(fileName);
					if (file.exists()) {
						// The service may be destroyed, and cacheMap nulled, before the delete ends.
						final AudioCacheMap map = cacheMap;
						FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {

							@Override
							public final void onResult(boolean result) {
								if (result) {
									map.setCached(url,false);
									map.setStatus(url,CacheItemStatus.READY);
									broadcastDeleted(url,fileName);
								}
								else {
									broadcastErrorMessage(url,getString(R.string.unable_to_delete_file,fileName));
								}
							}
						};
						new FileDeleteTask(callback).execute(fileName);
						return	true;
					}
					else {
						// The file is already missing, so the entry is reset synchronously and no
						// DELETED broadcast is sent.
						cacheMap.setCached(url,false);
						cacheMap.setStatus(url,CacheItemStatus.READY);
					}
				}
				return	true;
			}
		}
		return	false;
	}

	/**
	 * After onDestroy these accessors answer as if the cache were empty: CacheItem.empty(), false,
	 * or "".
	 */
	public final	CacheItem		getItem(String	url) {
		if (cacheMap != null) {
			return	cacheMap.getItem(url);
		}
		return	CacheItem.empty();
	}

	public final	boolean		hasItem(String	url) {
		if (cacheMap != null) {
			return	cacheMap.hasItem(url);
		}
		return	false;
	}

	public final	boolean		hasFile(String	key) {
		if (cacheMap != null) {
			return	cacheMap.isCached(key);
		}
		return	false;
	}

	public final	String		getFilePath(String	key) {
		if (cacheMap != null) {
			return	cacheMap.getFilePath(key);
		}
		return	"";
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyremex.songs.lasthits.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Handles FileDownloader results. A result counts as current when the filename tagged by
	 * download matches currentFilename. Results for other caches are still applied to the current
	 * map when it holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = filename != null && filename.equals(currentFilename);
			if ("com.cyremex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
				// Adding the key makes isPending true until a final result arrives, including
				// downloads that were not started through download.
				if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.hasItem(key))) {
					String path = intent.getStringExtra("com.cyremex.songs.lasthits.extra.TO_PATH");
					cacheMap.setStatus(key,CacheItemStatus.DOWNLOADING);
					addPending(key);
					Intent broadcast = new Intent();
					broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.cyremex.songs.lasthits.extra.FROM_URI", key);
					broadcast.putExtra("com.cyremex.songs.lasthits.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.cyremex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Updates the current map only if the download is for it or it already has the
					// key. The updater hand-off below runs independently of this.
					if (isCurrentCache || cacheMap.hasItem(key)) {
						String path = intent.getStringExtra("com.cyremex.songs.lasthits.extra.TO_PATH");
						cacheMap.setCached(key,true);
						cacheMap.setStatus(key,CacheItemStatus.DOWNLOADED);
						boolean playOnDownloadSuccess = intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY", false);
						if (playOnDownloadSuccess) {
							PendingIntent playIntent = intent.getParcelableExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									// An autoplay PendingIntent whose target was cancelled is
									// skipped silently.
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Must be evaluated before the key is removed from pendingDownloads below,
						// or isPending would always be false here.
						boolean activeDownloadCompleted = isCurrentCache;
						if (!activeDownloadCompleted) {
							activeDownloadCompleted =	isPending(key);
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads	=	null;
							}
						}
						broadcastDownloaded(key,path);
						if (activeDownloadCompleted) {
							activeDownloads--;
							if (activeDownloads<=0) {
								activeDownloads =	0;
								saveCurrent();
								// true also removes the download notification.
								stopForeground(true);
							}
						}
					}
					if (!isCurrentCache) {
						// The download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.cyremex.songs.lasthits.extra.TO_PATH");
						// All three values must be non-empty, otherwise the download is not
						// recorded in the other cache file. The updater receives every original
						// extra plus the explicit ones, so AUTOPLAY and its PendingIntent reach it
						// too.
						if (filename != null && !filename.isEmpty()  && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent	updateIntent	=	new Intent("com.cyremex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.cyremex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.cyremex.songs.lasthits.extra.KEY", key);
							updateIntent.putExtra("com.cyremex.songs.lasthits.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
						}
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cacheMap.hasItem(key)) {
						long progress = intent.getLongExtra("com.cyremex.songs.lasthits.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.cyremex.songs.lasthits.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.cyremex.songs.lasthits.extra.TO_PATH");
						// Shows the last path segment as the title. For example, "/cache/a.mp3"
						// gives "a.mp3", "C:\\d\\b.mp3" has no '/' and falls back to the backslash
						// giving "b.mp3", a bare "c.mp3" is used whole, and a null path gives "".
						int lastSlash = -1;
						String title = "";
						if (path != null) {
							lastSlash = path.lastIndexOf('/');
							if (lastSlash < 0) {
								lastSlash = path.lastIndexOf('\\');
							}
							if (lastSlash >= 0) {
								title = path.substring(lastSlash + 1);
							} else {
								title = path;
							}
						}
						// The byte counts are cast to int, so sizes above Integer.MAX_VALUE do not
						// map directly onto the progress bar.
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Same id as startForeground, so this replaces the foreground notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cacheMap.hasItem(key)) {
						cacheMap.setStatus(key,CacheItemStatus.CANCELLED);
						// Only downloads for the current cache or pending keys are counted down,
						// which keeps the counter in step with download and DOWNLOADING.
						if (isCurrentCache || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cacheMap.hasItem(key)) {
						cacheMap.setStatus(key,CacheItemStatus.ERROR);
						String message =	intent.getStringExtra("com.cyremex.songs.lasthits.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							// Forwards the downloader's own text when there is one, otherwise a
							// generic ERROR.
							broadcastErrorMessage(key, message);
						}
						else {
							broadcastError();
						}
						if (isCurrentCache || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A plain LOADED is applied only while its file is still
	 * current. A MERGE_AND_DELETE load folds another cache file into the current map and removes
	 * that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean deleted = false;
					if (intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then delete its file
						final AudioCacheService service = AudioCacheService.this;
						// Acts only when a map has been registered for that file and it is not the
						// current one; otherwise nothing is merged and no LOADED is broadcast. The
						// current entries are merged into the loaded map, which then becomes
						// current and is re-registered under currentFilename.
						if (filename.length() > 0 && !filename.equals(service.currentFilename)) {
							AudioCacheMap otherCache = getCacheMap(filename);
							if (otherCache != null) {
								otherCache.deleteCallback = service.deleteCallback;
								otherCache.statusCallback = service.statusCallback;
								if (otherCache != service.cacheMap && service.cacheMap != null) {
									otherCache.mergeFrom(service.cacheMap);
								}
								service.cacheMap = otherCache;
								putCacheMap(service.currentFilename, service.cacheMap);
								// The file is resolved in the app's private files directory. It is
								// deleted only if present, but flagged not-found either way, so
								// isNotFound reports it from then on.
								File oldFile = service.getFileStreamPath(filename);
								final String path = oldFile.getAbsolutePath();

								if (oldFile.exists()) {
									FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {

										@Override
										public final void onResult(boolean result) {
											if (!result) {
												service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, path));
											}
										}
									};
									new FileDeleteTask(callback).execute(path);
								}
								markNotFound(service, filename);
								if (filename != null && filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								deleted = true;
							}
						}
						if (deleted) {
							// Marking activity means the next saveCurrent writes the merged map
							// under currentFilename.
							lastActivity = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// A result for a file that is no longer current is stale: it only clears
						// loadingFilename, and the map is not swapped in.
						if (filename.equals(currentFilename)) {
							// dontDeleteOld is true, so entries gathered while the load ran (for
							// example download statuses) are merged into the loaded map.
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastActivity = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
				// Errors while merging and deleting another file are ignored, so the current cache
				// is unaffected.
				if (intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
				if (intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
					// In merge mode a missing file is only flagged not-found, so isNotFound
					// returns true for it later, with no error broadcast.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Results for a file other than savingFilename are ignored,
	 * because a newer save has replaced that one. Every matching outcome clears savingFilename and
	 * starts any load deferred in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String filename = intent.getStringExtra("com.cyremex.songs.lasthits.extra.FILENAME");
			String action = intent.getAction();
			if ("com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				if (filename != null && filename.equals(savingFilename)) {
					// After this stamp, hasActivitySinceSave stays false until the next status
					// change.
					lastSave = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.cyremex.songs.lasthits.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.cyremex.songs.lasthits.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// loadFile already clears pendingFilename when it starts the load; the
						// reset that follows covers a load it skipped because the file was already
						// loading.
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a non-current cache file. SAVED
	 * runs autoplay and broadcasts DOWNLOADED whether or not the key is pending, but counts down
	 * only pending keys. CANCELLED and ERROR only do the counter bookkeeping and send no
	 * broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyremex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.cyremex.songs.lasthits.extra.PATH");
					if (intent.getBooleanExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.cyremex.songs.lasthits.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The same completion bookkeeping as in FileDownloaderReceiver: remove the
					// key, decrement, and at 0 save and leave the foreground.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}

				return;
			}
			// No CANCELLED broadcast is sent here; only a pending key releases its count.
			if ("com.cyremex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.cyremex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyremex.songs.lasthits.extra.KEY");
				if (key != null && key.length() > 0) {
					// A failed update is not reported to listeners. Only the pending count is
					// released, so the service can still leave the foreground.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
