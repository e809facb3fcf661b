/*
 * Exercises AudioCacheService and the helper services it starts under Robolectric: each test
 * creates a service, sends it intents through onStartCommand or calls it directly, then runs the
 * IntentServices it started one at a time through Device.runNext and checks the broadcasts it
 * sent, the files on disk and the items in its cache map. One local HTTP server answers /song.mp3
 * with 3000 zero bytes as audio/mpeg and /page.mp3 with the same bytes labelled as HTML. Every
 * matching broadcast is collected in got, and each progress broadcast also snapshots the download
 * notification. The collector is registered once, after the first service is created, and tearDown
 * destroys every service and unregisters it.
 */
package com.cyremex.songs.lasthits;

import static com.cyremex.songs.lasthits.CacheItem.CacheItemStatus.CANCELLED;
import static com.cyremex.songs.lasthits.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.cyremex.songs.lasthits.CacheItem.CacheItemStatus.ERROR;
import static com.cyremex.songs.lasthits.CacheItem.CacheItemStatus.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the extras keys.
	 */
	private static final String X = "com.cyremex.songs.lasthits.extra.";
	/**
	 * Prefix of the cache actions and broadcasts.
	 */
	private static final String A = "com.cyremex.songs.lasthits.AudioCache.";
	/**
	 * All zeros; only its length and bytes are compared, and its length is the progress maximum
	 * the notification must show.
	 */
	private static final byte[] SONG = new byte[3000];
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private final List<AudioCacheService> services = new ArrayList<>();
	/**
	 * The notification as it stood at the latest PROGRESS broadcast; later progress updates
	 * replace it.
	 */
	private Notification progressNote;
	/**
	 * Set once the collector is registered, so later calls to service() do not register it twice.
	 */
	private boolean collecting;
	private HttpServer server;
	private String base;

	/** Collects the service's broadcasts; registered after the first service, so it sees its notification. */
	private final BroadcastReceiver collector = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
			// The PROGRESS action is FileDownloader's own; every other action carries the
			// AudioCache prefix.
			if (intent.getAction().endsWith("PROGRESS")) {
				progressNote = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/song.mp3", "audio/mpeg");
		// Same bytes as the song but typed as HTML, which the downloader must refuse.
		serve("/page.mp3", "text/html; charset=utf-8");
		server.start();
		// The server picked a free port; base has no trailing slash, so paths are appended with
		// their own "/".
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// FileDeleteTask's work runs here, its result on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** LocalBroadcastManager outlives the test: take the receivers off it. */
	@After
	public void tearDown() {
		server.stop(0);
		for (AudioCacheService service : services) {
			// Destroyed again even when a test already did so.
			service.onDestroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
	}

	private void serve(String path, String type) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is fixed at 3000 before the body is written.
			exchange.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SONG);
			}
		});
	}

	/** A created service, switched to the cache file name (as the activity does) unless null. */
	private AudioCacheService service(String name) throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(service);
		if (!collecting) {
			// Lists each action the tests read through got(name).
			IntentFilter filter = new IntentFilter(FileDownloader.class.getName() + ".broadcast.PROGRESS");
			for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
				filter.addAction(A + "broadcast." + action);
			}
			// A filter matches only when every category of the intent is in it, so DEFAULT is
			// added for broadcasts that carry it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
			collecting = true;
		}
		if (name != null) {
			// Switching the cache starts an AudioCacheLoader, which is run right away so the map
			// is loaded before the test continues.
			service.switchCache(name, true);
			run(AudioCacheLoader.class, false);
		}
		return service;
	}

	/** Runs the next started service, which must be a cls. */
	private static void run(Class<? extends IntentService> cls, boolean destroyFirst) throws Exception {
		// runNext returns the class of the service it ran, or null when none was started, so this
		// also checks the order in which services start.
		assertEquals(cls, Device.runNext(destroyFirst));
	}

	private static void idle() {
		// Delivers pending main-looper work, such as local broadcasts and AsyncTask results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent command(String action, String url) {
		return new Intent(A + "action." + action).putExtra(X + "FROM_URI", url);
	}

	/** The last broadcast of AudioCache.broadcast.name, or null. */
	private Intent got(String name) {
		// Keeps the last match, so a name that was broadcast several times gives the newest
		// intent.
		Intent last = null;
		for (Intent intent : got) {
			if ((A + "broadcast." + name).equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void downloadFetchesOnceSavesAndPlays() throws Exception {
		AudioCacheService service = service("dl");
		String url = base + "/song.mp3";
		// A broadcast PendingIntent for autoplay; the test checks that its "play" broadcast was
		// sent.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(command("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
		run(FileDownloader.class, false);
		assertEquals(url, got("DOWNLOADING").getStringExtra(X + "FROM_URI"));
		String path = got("DOWNLOADED").getStringExtra(X + "TO_PATH");
		assertEquals(path, service.getFilePath(url));
		// The file lands under the directory that AudioCacheMap reports as the cache directory.
		assertTrue(path.startsWith(new AudioCacheMap(null).getCacheDirectory()));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.hasFile(url));
		assertEquals(DOWNLOADED, service.getItem(url).status);
		// The maximum equals the 3000-byte content length, and some progress must be shown before
		// the end.
		assertEquals(SONG.length, progressNote.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progressNote.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// No download left: the cache file is saved
		run(AudioCacheSaver.class, false);
		// The saver names the cache file it wrote in the FILENAME extra.
		assertEquals("dl", got("SAVED").getStringExtra(X + "FILENAME"));

		service.onStartCommand(command("DOWNLOAD", url), 0, 2);
		idle();
		assertEquals(path, got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		// A URL already cached is answered with ALREADY_IN_CACHE, and no downloader is started.
		assertNull(shadowOf(app).peekNextStartedService());

		String page = base + "/page.mp3";
		service.onStartCommand(command("DOWNLOAD", page), 0, 3);
		run(FileDownloader.class, false);
		assertNotNull(got("ERROR"));
		// An HTML answer to a download leaves the item in ERROR and no file at its path.
		assertEquals(ERROR, service.getItem(page).status);
		assertFalse(new File(service.getFilePath(page)).exists());
		// No download left (ALREADY_IN_CACHE started none): out of the foreground
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService service = service(null);
		String url = base + "/song.mp3";
		service.onStartCommand(command("DOWNLOAD", url), 0, 1);
		run(FileDownloader.class, false);
		String path = service.getFilePath(url);
		// DELETE works through FileDeleteTask, whose result is delivered by idling the looper.
		service.onStartCommand(command("DELETE", url), 0, 2);
		idle();
		assertEquals(path, got("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(url));
	}

	@Test
	public void saveAndLoadTheCacheFile() throws Exception {
		AudioCacheService first = service("saved");
		String url = base + "/song.mp3";
		first.onStartCommand(command("DOWNLOAD", url), 0, 1);
		run(FileDownloader.class, false);
		// After the download, the saver starts on its own and is run here; the explicit SAVE_CACHE
		// that follows starts a second one.
		run(AudioCacheSaver.class, false);
		got.clear();
		first.onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 2);
		run(AudioCacheSaver.class, false);
		assertEquals("saved", got("SAVED").getStringExtra(X + "FILENAME"));
		String path = first.getFilePath(url);
		// Empties the in-memory state along with putCacheMap(null) below, so the second service
		// must read the file.
		first.onDestroy();

		// A new process: nothing in memory, the items come from the file
		AudioCacheService.putCacheMap("saved", null);
		AudioCacheService second = service("saved");
		// Creating the service with this name loads the file, which broadcasts LOADED.
		assertEquals("saved", got("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(second.hasFile(url));
		assertEquals(path, second.getFilePath(url));
		assertEquals(DOWNLOADED, second.getItem(url).status);
		got.clear();
		second.onStartCommand(new Intent(A + "action.LOAD_CACHE"), 0, 1);
		run(AudioCacheLoader.class, false);
		assertNotNull(got("LOADED"));
		assertTrue(second.hasFile(url));

		// A name with no file makes the loader broadcast ERROR and leaves the cache without the
		// item.
		second.switchCache("missing", true);
		run(AudioCacheLoader.class, false);
		assertNotNull(got("ERROR"));
		assertFalse(second.hasItem(url));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = service("one");
		String url = base + "/song.mp3";
		service.onStartCommand(command("DOWNLOAD", url), 0, 1);
		// The cache is switched before the downloader runs, so the download finishes while "two"
		// is current.
		service.switchCache("two", true);
		run(FileDownloader.class, false);
		run(AudioCacheLoader.class, false);
		got.clear();
		// The updater records the finished download in the file of the cache that queued it and
		// broadcasts DOWNLOADED.
		run(AudioCacheUpdater.class, false);
		assertEquals(url, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// The current map, "two", never gets the item; it is read from "one"'s file instead.
		assertFalse(service.hasItem(url));
		AudioCacheMap one = AudioCacheMap.read(app, "one");
		assertTrue(one.isCached(url));
		assertEquals(DOWNLOADED, one.getItem(url).status);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientActsOnTheCurrentCache() throws Exception {
		AudioCacheService service = service("bound");
		// onBind hands out a ServiceBinder whose getService is the very same instance.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertSame(service, bound);
		String url = base + "/x.mp3";
		assertFalse(bound.hasItem(url));
		bound.setItemStatus(url, QUEUED);
		bound.updateProgress(url, 40);
		// Marked cached without any file, so the path below is empty.
		bound.markCached(url, true);
		// The STATUS_CHANGE broadcast is delivered only once the looper idles.
		idle();
		assertEquals("QUEUED", got("STATUS_CHANGE").getStringExtra(X + "STATUS"));
		assertEquals(url, got("STATUS_CHANGE").getStringExtra(X + "FILE"));
		assertTrue(bound.hasItem(url));
		assertTrue(bound.hasFile(url));
		assertEquals("", bound.getFilePath(url));
		assertEquals(40, bound.getItem(url).progress);
		// The bound service works on the same item objects as the static map for the current name.
		assertSame(bound.getItem(url), AudioCacheService.getCacheMap("bound").getItem(url));
	}

	@Test
	public void errors() throws Exception {
		AudioCacheService service = service(null);
		// A failed request: ERROR, no file
		String missing = base + "/none.mp3";
		// No context matches /none.mp3, so the server answers with an error status and the item
		// ends in ERROR.
		service.onStartCommand(command("DOWNLOAD", missing), 0, 1);
		run(FileDownloader.class, false);
		assertNotNull(got("ERROR"));
		assertEquals(ERROR, service.getItem(missing).status);
		assertFalse(new File(service.getFilePath(missing)).exists());
		// The downloader destroyed mid-way: CANCELLED, no file
		String url = base + "/song.mp3";
		service.onStartCommand(command("DOWNLOAD", url), 0, 2);
		// Destroying the downloader before onHandleIntent marks the item CANCELLED and leaves no
		// file.
		run(FileDownloader.class, true);
		assertEquals(CANCELLED, service.getItem(url).status);
		assertFalse(service.hasFile(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		// An unreadable cache file: ERROR, the cache stays empty
		try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			// A one-byte file cannot be read as a cache map.
			out.write(1);
		}
		got.clear();
		service.switchCache("bad", true);
		run(AudioCacheLoader.class, false);
		// The loader's ERROR carries an empty FILE extra in this case.
		assertEquals("", got("ERROR").getStringExtra(X + "FILE"));
		assertFalse(service.hasItem(url));
	}
}
