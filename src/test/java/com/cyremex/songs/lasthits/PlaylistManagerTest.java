/*
 * Tests the playlist manager IntentService by calling onHandleIntent directly with load, expand,
 * save and cancel intents, then idling the main looper so its local broadcasts reach receiver.
 * handle turns those broadcasts into one "ACTION STATUS;" string, so a single equality covers both
 * what was sent and in what order. The current playlist and AudioService.playlist are static, so
 * setUp clears both before each test. Tests also check the status that readStatus reports and the
 * loading, expanding and saving flags after a run.
 */
package com.cyremex.songs.lasthits;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Taken from the manager itself, so the action names stay in step with it.
	 */
	private static final String P = Audio573398_PlaylistManager.getActionPrefix();
	private static final String X = "com.cyremex.songs.lasthits.PlaylistManager.extra.";
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Audio573398_PlaylistManager service;

	@Before
	public void setUp() {
		Audio573398_PlaylistManager.setCurrentPlaylist(null);
		// Cleared so that a test can prove a successful load or expand also sets it.
		AudioService.playlist = null;
		service = Robolectric.buildService(Audio573398_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(P + "broadcast." + a);
		// Added so that broadcasts carrying the DEFAULT category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
	}

	private static Intent intent(String action, String fileName) {
		return new Intent(P + "action." + action).putExtra(X + "FILENAME", fileName);
	}

	/** Handles the intent; returns each broadcast as "ACTION STATUS;". */
	private String handle(Intent intent) {
		received.clear();
		service.onHandleIntent(intent);
		shadowOf(getMainLooper()).idle();
		StringBuilder sb = new StringBuilder();
		for (Intent i : received)
			sb.append(i.getAction().substring(P.length() + 10)).append(' ').append(i.getStringExtra(X + "STATUS")).append(';');
		return sb.toString();
	}

	private static Playlist sample() {
		Playlist.Builder b = new Playlist.Builder("hits", "Last hits");
		// Values that are not the defaults, so the round trip is shown to keep flags, options and
		// extras; metadata stays unset and dumps as null.
		b.flags = 3;
		b.options = 5;
		b.extras = "x";
		return b.addTracks(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/s"}, new String[] {"A", "S"},
				new String[] {"first", "stream"}, new String[] {"mp3", "shoutcast"}).build();
	}

	private static String dump(Playlist p) {
		// Covers every header field and every track field, so two equal dumps mean nothing was
		// lost.
		StringBuilder sb = new StringBuilder(p.id + "|" + p.name + "|" + p.flags + "|" + p.options + "|" + p.metadata + "|" + p.extras);
		for (AudioItem ai : p.items)
			sb.append(';').append(ai.file).append('|').append(ai.title).append('|').append(ai.description).append('|').append(ai.type);
		return sb.toString();
	}

	private void writeFile(String fileName, Playlist p, long timestamp) throws IOException {
		Playlist.FileTask task = new Playlist.FileTask(p);
		// Written into the file, where the load checks it against a maximum age.
		task.timestamp = timestamp;
		try (DataOutputStream out = new DataOutputStream(service.openFileOutput(fileName, 0))) {
			task.write(out);
		}
	}

	@Test
	public void loadReadsSavedFileWhole() throws IOException {
		// One second old, so the load reports FRESH.
		writeFile("list", sample(), System.currentTimeMillis() - 1000);
		assertEquals("PLAYLIST_LOADED null;", handle(Audio573398_PlaylistManager.createLoadIntent(service, "list")));
		// The loaded broadcast names the playlist by the id stored in the file.
		assertEquals("hits", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
		Playlist p = Audio573398_PlaylistManager.getCurrentPlaylist();
		assertEquals(dump(sample()), dump(p));
		// A successful load hands the same object to AudioService.
		assertSame(p, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, Audio573398_PlaylistManager.readStatus(service));
		assertFalse(Audio573398_PlaylistManager.isLoading(service));
	}

	@Test
	public void expandAddsBundledTracksAndSaves() {
		Playlist.Builder b = new Playlist.Builder("base", "Base");
		b.flags = 1;
		b.options = 2;
		b.metadata = "m";
		Playlist base = b.build();
		Audio573398_PlaylistManager.setCurrentPlaylist(base);
		// The four resource arrays give files, titles, descriptions and types, and
		// SAVE_AFTER_EXPANDING adds a save, so two broadcasts follow in that order.
		Intent i = intent("EXPAND", "expanded").putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.track_files).putExtra(X + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
		assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", handle(i));
		assertEquals("base", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
		Resources r = service.getResources();
		String[][] a = {r.getStringArray(R.array.track_files), r.getStringArray(R.array.track_titles),
				r.getStringArray(R.array.track_descriptions), r.getStringArray(R.array.track_types)};
		// The base's header is kept, with extras still null, and the bundled tracks are appended
		// in resource order.
		StringBuilder want = new StringBuilder("base|Base|1|2|m|null");
		for (int t = 0; t < a[0].length; t++)
			want.append(';').append(a[0][t]).append('|').append(a[1][t]).append('|').append(a[2][t]).append('|').append(a[3][t]);
		Playlist p = Audio573398_PlaylistManager.getCurrentPlaylist();
		// Expanding builds a new playlist rather than changing the base.
		assertNotSame(base, p);
		assertEquals(want.toString(), dump(p));
		assertSame(p, AudioService.playlist);
		assertTrue(service.getFileStreamPath("expanded").exists());
		assertEquals(PlaylistStatus.SAVED, Audio573398_PlaylistManager.readStatus(service));
		assertFalse(Audio573398_PlaylistManager.isExpanding(service));
	}

	@Test
	public void saveWritesWhatLoadReadsBack() {
		Audio573398_PlaylistManager.setCurrentPlaylist(sample());
		assertEquals("PLAYLIST_SAVED null;", handle(intent("SAVE", "saved")));
		assertEquals(PlaylistStatus.SAVED, Audio573398_PlaylistManager.readStatus(service));
		assertFalse(Audio573398_PlaylistManager.isSaving(service));
		Audio573398_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null;", handle(Audio573398_PlaylistManager.createLoadIntent(service, "saved")));
		assertEquals(dump(sample()), dump(Audio573398_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void cancelStopsLoadAndExpand() throws IOException {
		writeFile("list", sample(), System.currentTimeMillis());
		// A CANCEL handled first makes both the load and the expand below report cancellation and
		// leave the current playlist as it was.
		service.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		assertEquals("ERROR CANCELLED_LOADING;", handle(Audio573398_PlaylistManager.createLoadIntent(service, "list")));
		assertNull(Audio573398_PlaylistManager.getCurrentPlaylist());
		Playlist base = sample();
		Audio573398_PlaylistManager.setCurrentPlaylist(base);
		assertEquals("ERROR CANCELLED_EXPANDING;", handle(intent("EXPAND", null).putExtra(X + "FILES_RES_ID", R.array.track_files)));
		assertSame(base, Audio573398_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio573398_PlaylistManager.readStatus(service));
	}

	@Test
	public void errorPaths() throws IOException {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", handle(Audio573398_PlaylistManager.createLoadIntent(service, "missing")));
		try (OutputStream out = service.openFileOutput("damaged", 0)) {
			out.write(new byte[] {1, 2, 3});
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", handle(Audio573398_PlaylistManager.createLoadIntent(service, "damaged")));
		writeFile("old", sample(), System.currentTimeMillis() - 2 * 86400000L);
		// Two days old against a one-day maximum, so the load is refused as STALE.
		assertEquals("PLAYLIST_NOT_LOADED STALE;", handle(intent("LOAD", "old").putExtra(X + "MAX_AGE_MILLISECS", 86400000L)));
		// An empty file name is an error rather than NOT_FOUND.
		assertEquals("ERROR ERROR_LOADING;", handle(intent("LOAD", "")));
		// An expand with no file name and no resource ids fails.
		assertEquals("ERROR ERROR_EXPANDING;", handle(intent("EXPAND", null)));
		// setUp cleared the current playlist, so there is nothing to save.
		assertEquals("ERROR ERROR_SAVING;", handle(intent("SAVE", "saved")));
		Audio573398_PlaylistManager.setCurrentPlaylist(sample());
		// With a playlist but no file name, the save still fails.
		assertEquals("ERROR ERROR_SAVING;", handle(intent("SAVE", null)));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio573398_PlaylistManager.readStatus(service));
		// No load or expand succeeded in this test, so AudioService never received a playlist.
		assertNull(AudioService.playlist);
	}
}
