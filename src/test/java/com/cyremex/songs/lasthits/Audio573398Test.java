package com.cyremex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio573398Test {
	/**
	 * Every server that serve started, kept so that tearDown can stop them; stop(0) closes them
	 * without waiting for open exchanges.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Shared by all servers of one test, so it counts requests to any of them, including the
	 * /7.html requests that TrackInfoLoader makes.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void setUp() {
		// The current playlist is static and outlives a test; clearing it makes the activity read
		// the file that startWith wrote instead of reusing a playlist left by an earlier test.
		Audio573398_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTasks run at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Destroys the activity and cache service that Device.start created, which takes their
		// local broadcast receivers off LocalBroadcastManager.
		Device.stop();
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** Serves the body as the type at every path on 127.0.0.1; returns the server's root URL. */
	private String serve(String type, byte[] body) throws IOException {
		// Port 0 lets the system choose a free port, which is read back from getAddress to build
		// the returned URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so a stream URL ending in ";stream.mp3" and the
		// "/7.html" that TrackInfoLoader resolves against it are both answered with the same body.
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is fixed before writing, so the client reads exactly body.length bytes;
			// for the 16 zero bytes in one test that is 16.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static byte[] html(String body) {
		// ISO-8859-1 is also the charset that TrackInfoLoader decodes the page with, so the text
		// round-trips byte for byte.
		return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Starts the app with a saved playlist of these tracks: file, title, description, type each. */
	private static Audio573398 startWith(String... tracks) throws Exception {
		// Tracks arrive flattened in groups of four; for example, i = 5 lands in columns[1][1],
		// the second track's title. A count that is not a multiple of four leaves the extra
		// strings past the arrays' end, which throws.
		String[][] columns = new String[4][tracks.length / 4];
		for (int i = 0; i < tracks.length; i++) {
			columns[i % 4][i / 4] = tracks[i];
		}
		Playlist playlist = new Playlist.Builder("test", "Test").addTracks(columns[0], columns[1], columns[2], columns[3]).build();
		// Written before the activity starts, so the activity finds a saved playlist and loads it
		// instead of expanding the bundled arrays.
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(Audio573398.PLAYLIST_FILE, 0))) {
			new Playlist.FileTask(playlist).write(out);
		}
		// Device.start also idles the looper and runs started services, so the playlist is loaded
		// by the time this returns.
		return Device.start().get();
	}

	private static List<String> listed(Audio573398 activity) {
		ListView list = activity.findViewById(R.id.playlist);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// The adapter's items are the track titles, hence the cast to String.
			titles.add((String) list.getItemAtPosition(i));
		}
		return titles;
	}

	private static void tap(Audio573398 activity, int position) throws Exception {
		((ListView) activity.findViewById(R.id.playlist)).performItemClick(null, position, position);
		// Idles the main looper, which delivers results such as TrackInfoLoader's onPostExecute,
		// then runs each service the tap started, so the dialog or toast exists before the test
		// asserts.
		Device.runStartedServices();
	}

	/** The track info dialog's fields: title, artist, album, year, Shoutcast text, description. */
	private static List<String> shown(Audio573398 activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Both the latest dialog and the activity's own flag must report that the track info
		// dialog is up.
		assertTrue(dialog.isShowing() && activity.showingTrackInfo);
		List<String> fields = new ArrayList<>();
		// The order of these ids fixes the order of the list that the tests compare against.
		for (int id : new int[] {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description}) {
			fields.add(((TextView) dialog.findViewById(id)).getText().toString());
		}
		return fields;
	}

	@Test
	public void startExpandsBundledPlaylistAndLoadsItNextTime() throws Exception {
		// No playlist file exists yet, so the bundled resource arrays are expanded into the list.
		Audio573398 activity = Device.start().get();
		List<String> bundled = Arrays.asList(activity.getResources().getStringArray(R.array.track_titles));
		assertEquals(bundled, listed(activity));
		assertEquals(Audio573398.CACHE_FILE, activity.cacheService.currentFilename);
		// The header keeps its art's 320:120 ratio within 0.3 of the root's height.
		View root = activity.findViewById(R.id.root);
		View header = activity.findViewById(R.id.header);
		// The header's size is capped by the root's measured height, so the root is measured a
		// second time to size the header against the 300 that the first pass set.
		for (int pass = 0; pass < 2; pass++) {
			header.requestLayout();
			root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		}
		// 0.3 × 300 = 90 high, and keeping 320:120 gives 90 × 320 / 120 = 240 wide.
		assertEquals(240, header.getMeasuredWidth());
		assertEquals(90, header.getMeasuredHeight());
		// A reference id that no ancestor carries leaves the size uncapped.
		View free = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.referenceView, "@id/playlist").addAttribute(R.attr.heightRatio, "0.3").build());
		((ViewGroup) root).addView(free, new LinearLayout.LayoutParams(50, 40));
		root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// Its layout params ask for 40, and with no capping ancestor nothing lowers it.
		assertEquals(40, free.getMeasuredHeight());

		// A second start with the static playlist cleared must read back the file that the first
		// start saved, leaving the status FRESH.
		Audio573398_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(bundled, listed(Device.start().get()));
		assertEquals(PlaylistStatus.FRESH, Audio573398_PlaylistManager.readStatus(activity));
	}

	@Test
	public void tapOnStreamShowsSongNowPlaying() throws Exception {
		// The body matches TrackInfoLoader's pattern: six numbers, then the song text after the
		// sixth comma.
		String stream = serve("text/html", html("12,1,40,100,10,128,Some Artist - Some Song")) + ";stream.mp3";
		Audio573398 activity = startWith(stream, "Radio", "Live hits", "shoutcast");
		tap(activity, 0);
		// The Shoutcast text is split at " - " into artist and title; album and year stay empty,
		// and the description comes from the playlist.
		assertEquals(Arrays.asList("Some Song", "Some Artist", "", "", "Some Artist - Some Song", "Live hits"), shown(activity));
	}

	@Test
	public void streamErrorsToastAndBadPagesAreNotFetchedAgain() throws Exception {
		// Three ways to fail: an HTML page not in the status form, a non-HTML answer, and a closed
		// port.
		String notStatus = serve("text/html", html("not a status page"));
		String notHtml = serve("audio/mpeg", new byte[16]);
		String unreachable;
		// Opening a ServerSocket on port 0 reserves a free port, and closing it right away leaves
		// nothing listening there, so connecting is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		Audio573398 activity = startWith(notStatus, "Bad", "Not Shoutcast", "shoutcast",
				notHtml, "Audio", "Not HTML", "shoutcast",
				unreachable, "Gone", "Unreachable", "shoutcast");
		String toast = activity.getString(R.string.unable_to_get_track_info);
		tap(activity, 0);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(notStatus, activity.lastBadHtml);
		// After a failed fetch no dialog is created; the test checks this through dialog id 3.
		assertNull(shadowOf(activity).getDialogById(3));
		tap(activity, 1);
		assertEquals(notHtml, activity.lastBadHtml);
		ShadowToast.reset();
		// The toast is reset first so that this assertion proves the unreachable stream raised its
		// own toast.
		tap(activity, 2);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// An unreachable server does not replace the recorded bad page, which is still the
		// non-HTML one.
		assertEquals(notHtml, activity.lastBadHtml);

		// A stream whose page was bad is not fetched again.
		activity.lastBadHtml = notStatus;
		int fetched = hits.get();
		tap(activity, 0);
		// The hit count is unchanged, so a stream whose URL matches lastBadHtml is not fetched,
		// and its dialog shows only the playlist's title and description.
		assertEquals(fetched, hits.get());
		assertEquals(Arrays.asList("Bad", "", "", "", "", "Not Shoutcast"), shown(activity));
	}

	@Test
	public void longPressDownloadsAndTapShowsTheFilesTag() throws Exception {
		byte[] tagged = new byte[300];
		// The ID3v1 layout is "TAG", a 30-byte title, artist and album, then a 4-byte year; an
		// ID3v1 tag fills the last 128 bytes, so 300 − 128 = 172 is where it starts, and the
		// unused bytes stay zero.
		byte[] tag = "TAGSong title                    Some Artist                   Some Album                    1999".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, tagged, 172, tag.length);
		String taggedUrl = serve("audio/mpeg", tagged) + "tagged.mp3";
		String plainUrl = serve("audio/mpeg", new byte[300]) + "plain.mp3";
		Audio573398 activity = startWith(taggedUrl, "Tagged", "With a tag", "mp3",
				plainUrl, "Plain", "No tag", "mp3",
				"http://127.0.0.1:9/never.mp3", "Elsewhere", "Not downloaded", "mp3");
		ListView list = activity.findViewById(R.id.playlist);
		for (int position = 0; position < 2; position++) {
			// A long press must report that it consumed the event for each of the two downloadable
			// rows.
			assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
		}
		// Runs the downloads that the long presses started, so both files are in the cache before
		// the taps.
		Device.runStartedServices();
		assertTrue(activity.cacheService.hasFile(taggedUrl) && activity.cacheService.hasFile(plainUrl));

		tap(activity, 0);
		// The title stays the playlist's, while artist, album and year come from the file's tag.
		assertEquals(Arrays.asList("Tagged", "Some Artist", "Some Album", "1999", "", "With a tag"), shown(activity));
		tap(activity, 1);
		assertEquals(Arrays.asList("Plain", "", "", "", "", "No tag"), shown(activity));
		tap(activity, 2);
		// A track that was never downloaded shows only its playlist fields.
		assertEquals(Arrays.asList("Elsewhere", "", "", "", "", "Not downloaded"), shown(activity));
	}
}
