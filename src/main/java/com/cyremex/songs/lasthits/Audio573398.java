/*
 * Shows the playlist as a list of titles and, on a tap, a dialog with one track's info. onCreate
 * registers a local receiver for the playlist manager's broadcasts, asks the manager to load the
 * saved playlist and binds the audio cache service. A NOT_LOADED broadcast leads to
 * expandPlaylist, and any other broadcast the filter admits redraws the list. A tap first shows
 * progress dialog 3, then gets the info from a stream's status page, from a cached file's tag or
 * from the item itself. Each of those paths fills the shared trackInfo fields, pushes them into
 * the views and shows dialog 2.
 */
package com.cyremex.songs.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The playlist screen: lists the playlist's tracks, shows a track's info on a tap and downloads a
 * track into the audio cache on a long press.
 */
public class Audio573398 extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Used both as the playlist's file name and as its id in expandPlaylist.
	 */
	static final String PLAYLIST_FILE = "playlist";
	static final String CACHE_FILE = "audio_cache";

	/**
	 * Set by StreamInfoCallback.onError; a later tap on this stream URL skips the network and
	 * shows only the item's own text.
	 */
	String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be up: set just before showDialog(2) and cleared by the
	 * dialog's dismiss listener.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Null until onServiceConnected and again after a disconnect, so each use checks it first.
	 */
	AudioCacheService cacheService;
	/**
	 * The pending info lookup; onDestroy cancels it, and resetTrackInfoState drops it once a
	 * result is on screen.
	 */
	private AsyncTask<String, Void, ?> trackInfoTask;
	/**
	 * Stays null until onCreateDialog(2) inflates it, so updateTrackInfoViews does nothing before
	 * the first dialog 2.
	 */
	private View trackInfoView;
	private ListView playlistView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only NOT_LOADED is told apart; LOADED and EXPANDED both redraw the list.
			if ((Audio573398_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because the cache service's binder is a ServiceBinder wrapping that
			// service.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.switchCache(CACHE_FILE, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.playlistView = findViewById(R.id.playlist);
		this.playlistView.setOnItemClickListener(this);
		this.playlistView.setOnItemLongClickListener(this);
		IntentFilter filter = new IntentFilter(Audio573398_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio573398_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio573398_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// An intent matches only if the filter lists each of its categories, and
		// FileDownloader.broadcast adds CATEGORY_DEFAULT to what it sends.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so a result broadcast sent as soon as loading
		// ends is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		startService(Audio573398_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		// Until the connection arrives, taps fall back to the item's own text and long presses
		// return false.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		unbindService(this.cacheConnection);
		// With cancel(true), AsyncTask skips onPostExecute, so no callback touches this destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * No saved playlist: expands a base playlist with the bundled tracks and saves it, so the next
	 * start loads the file.
	 */
	private void expandPlaylist() {
		// The manager is given a current playlist, with this file's id and the app's name, before
		// it is asked to expand.
		Audio573398_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILE, getString(R.string.app_name)).build());
		Intent intent = new Intent(Audio573398_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio573398_PlaylistManager.class);
		// The track arrays go by resource id, and the manager reads them itself.
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist() {
		ArrayList<String> titles = new ArrayList<>();
		// Row positions equal indexes into items, which onItemClick and onItemLongClick rely on
		// when they look the item up again.
		for (AudioItem ai : Audio573398_PlaylistManager.getCurrentPlaylist().items) {
			titles.add(ai.title);
		}
		this.playlistView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem ai = Audio573398_PlaylistManager.getCurrentPlaylist().items.get(position);
		// The progress dialog shows at once; dialog 2 replaces it, or ShowTrackInfoError closes
		// it.
		showDialog(3);
		if ("shoutcast".equals(ai.type)) {
			// Example: a stream URL that earlier gave ERROR_NOT_HTML is in lastBadHtml, so a
			// second tap shows its title and description with no request.
			if (ai.file.equals(this.lastBadHtml)) {
				new ShowItemInfo(this, ai).run();
			} else {
				this.trackInfoTask = new TrackInfoLoader(new StreamInfoCallback(this, ai), new ShowTrackInfoError(this)).execute(ai.file);
			}
		} else if (this.cacheService != null && this.cacheService.hasFile(ai.file)) {
			// For a file already in the cache, its ID3v1 tag is read from the cached path.
			this.trackInfoTask = new AudioTagReader(new FileTagCallback(this, ai)).execute(this.cacheService.getFilePath(ai.file));
		} else {
			new ShowItemInfo(this, ai).run();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// False when the service is not bound or queueDownload declines, which leaves the long
		// press unconsumed.
		return this.cacheService != null && this.cacheService.queueDownload(Audio573398_PlaylistManager.getCurrentPlaylist().items.get(position).file);
	}

	/**
	 * Shows a Shoutcast stream's song now playing in dialog 2, in place of dialog 3.
	 */
	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// Removes the progress dialog, then clears all six fields so an album or year from an
		// earlier file tag does not linger. Example: a song "A - B" shows artist "A", title "B"
		// and the full line.
		removeDialog(3);
		clearTrackInfo();
		this.trackInfoTitle = trackInfo.title;
		this.trackInfoArtist = trackInfo.artist;
		this.trackInfoShoutcast = trackInfo.song;
		this.trackInfoDescription = item.description;
		updateTrackInfoViews();
		this.showingTrackInfo = true;
		// Drops the finished task so onDestroy does not cancel it.
		resetTrackInfoState();
		showDialog(2);
	}

	void clearTrackInfo() {
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	void resetTrackInfoState() {
		this.trackInfoTask = null;
	}

	void updateTrackInfoViews() {
		if (this.trackInfoView != null) {
			((TextView) this.trackInfoView.findViewById(R.id.track_info_title)).setText(this.trackInfoTitle);
			((TextView) this.trackInfoView.findViewById(R.id.track_info_artist)).setText(this.trackInfoArtist);
			((TextView) this.trackInfoView.findViewById(R.id.track_info_album)).setText(this.trackInfoAlbum);
			((TextView) this.trackInfoView.findViewById(R.id.track_info_year)).setText(this.trackInfoYear);
			((TextView) this.trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(this.trackInfoShoutcast);
			((TextView) this.trackInfoView.findViewById(R.id.track_info_description)).setText(this.trackInfoDescription);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Runs once until removeDialog(2), which this class never calls, so later
			// showDialog(2) calls reuse this view; that is why each caller runs
			// updateTrackInfoViews first.
			this.trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			updateTrackInfoViews();
			AlertDialog dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		if (id == 3) {
			// Dialog 3 is removed on each result, so every tap builds a fresh one.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Forwards track info loaded for one item to the owner.
	 */
	static final class StreamInfoCallback implements TrackInfoLoader.Callback {
		final Audio573398 owner;
		final AudioItem item;

		StreamInfoCallback(Audio573398 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String url, int errorType) {
			// Only ERROR_NOT_HTML and ERROR_NOT_STATUS_PAGE record the URL in lastBadHtml; all other
			// types are ignored.
			switch (errorType) {
				case TrackInfoLoader.ERROR_NOT_HTML:
				case TrackInfoLoader.ERROR_NOT_STATUS_PAGE:
					// The next tap on this URL takes the ShowItemInfo branch in onItemClick.
					owner.lastBadHtml = url;
					break;
			}
		}
	}

	static final class FileTagCallback implements TagCallback {
		final Audio573398 owner;
		final AudioItem item;

		FileTagCallback(Audio573398 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Replaces dialog 3 with dialog 2, showing the item's title and description. A null tag leaves
		 * artist, album and year empty.
		 */
		@Override
		public final void onTagRead(AudioTag tag) {
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.trackInfoTitle = item.title;
			if (tag != null) {
				// AudioTagReader trims these fields, so an all-padding field arrives as an empty
				// string.
				owner.trackInfoArtist = tag.artist;
				owner.trackInfoAlbum = tag.album;
				owner.trackInfoYear = tag.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.resetTrackInfoState();
			owner.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Every tag-derived field is empty.
	 */
	static final class ShowItemInfo
			implements Runnable {
		final Audio573398 owner;
		final AudioItem item;

		ShowItemInfo(Audio573398 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Called straight from onItemClick, so dialog 3 is shown and removed in the same pass.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.resetTrackInfoState();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports, with a long toast, that no track info could be fetched.
	 */
	static final class ShowTrackInfoError
			implements Runnable {
		final Audio573398 owner;

		ShowTrackInfoError(Audio573398 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// The long toast is the only report; trackInfo fields and dialog 2 stay as they were.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
