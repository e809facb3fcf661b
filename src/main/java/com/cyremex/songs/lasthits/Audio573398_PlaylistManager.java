/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a private file. Each
 * step records its progress with setStatus, which writes the status both to a field and to shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Outcomes go
 * out as local broadcasts. The playlist lives in a static field shared across service instances;
 * EXPAND and SAVE act on whatever a prior LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is
 * caught in onStartCommand on the main thread and marks the running tasks.
 */
package com.cyremex.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573398_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance. It is replaced only by a successful LOAD, a
	 * successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.FileTask loadTask;
	private volatile Playlist.Builder expandTask;
	/**
	 * Set by CANCEL and never reset, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio573398_PlaylistManager() {
		super("Audio573398_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio573398_PlaylistManager.class);
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check. Without this extra, onHandleIntent defaults to one day
		// (DateUtils.DAY_IN_MILLIS).
		intent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the age check
	 * passes. Otherwise it returns null: STALE, NOT_FOUND or ERROR_LOADING is set, or, on a failed
	 * or cancelled read, the caller's LOADING status is left in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.loadTask = new Playlist.FileTask();
		if (this.loadTask != null)
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				if (!this.loadTask.isCancelled())
					if (this.loadTask.state == Playlist.FileTask.State.FAILED) {
						return null;
					} else {
						// A file stamped two hours ago gives age = 7200000, which is within a
						// one-day limit, so the playlist counts as fresh.
						long age = now - this.loadTask.timestamp;
						// A positive maximum age rejects playlists that are too old or dated in the future.
						if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							Playlist loadedPlaylist = new Playlist(this.loadTask);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist before the caller sends
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(loadedPlaylist);
							return loadedPlaylist;
						}
					}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// The preferences file name is the action prefix without its trailing dot and must match
		// setStatus. The stored value is an enum name read back with valueOf, so renaming a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException for stored names.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.cyremex.songs.lasthits.Audio573398.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and sends PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name or any IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loadTask = new Playlist.FileTask(playlist);
			if (this.loadTask == null) {
				return;
			}

			try {
				Playlist.FileTask loadTaskCopy = this.loadTask;
				loadTaskCopy.state = Playlist.FileTask.State.RUNNING;
				DataOutputStream stream = null;

				try {
					stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filePath, MODE_PRIVATE)));
					loadTaskCopy.write(stream);
					loadTaskCopy.state = Playlist.FileTask.State.DONE;
				} catch (IOException exc) {
					loadTaskCopy.state = Playlist.FileTask.State.FAILED;
					throw exc;
				} finally {
					// The nested finally closes the stream even if flush throws. Any IOException
					// from flush or close also reaches the outer catch and ends as ERROR_SAVING.
					if (stream != null) {
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}

				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME", filePath);
				this.broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException exc) {
				exc.printStackTrace();
			}

		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filePath, null);
	}

	/**
	 * commit writes synchronously, so a reader on another thread sees the new status as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE
		);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filePath, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the field's current status, so callers set the status first.
		broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.STATUS", this.status.name());
		if (filePath != null) {
			broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME", filePath);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus statusVal = readStatus(contextWrapper);
		// EXPANDING counts as loading, and also as saving in isSaving.
		return (statusVal == PlaylistStatus.LOADING) || (statusVal == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus statusVal = readStatus(contextWrapper);
		return (statusVal == PlaylistStatus.SAVING) || (statusVal == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running task is marked CANCELLED unless a save is in progress.
		if (((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && ((this.loadTask.state == Playlist.FileTask.State.PENDING) || (this.loadTask.state == Playlist.FileTask.State.RUNNING)))) {
			this.loadTask.state = Playlist.FileTask.State.CANCELLED;
		}
		if ((this.expandTask != null) && ((this.expandTask.state == Playlist.Builder.State.PENDING || this.expandTask.state == Playlist.Builder.State.RUNNING))) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String playlistPath = intent.getStringExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day count as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((playlistPath != null) && (!"".equals(playlistPath))) {
					Playlist loadedPlaylist = this.loadPlaylist(playlistPath, maxAgeMillisecs);
					// Results are broadcast only if no cancel arrived. This includes an expand
					// task from an earlier EXPAND in the same instance that was cancelled.
					if ((!this.cancelled) && ((this.loadTask == null) || (!this.loadTask.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled()))) {
						Intent broadcastIntent;
						if (loadedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio573398_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME", playlistPath);
							broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a failed or cancelled read.
							broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME", playlistPath);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistPath, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistPath, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Audio573398_PlaylistManager.currentPlaylist;

				if (basePlaylist != null) {
					String basePlaylistID = basePlaylist.id;
					// All four array ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int trackFilesId = intent.getIntExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesId = intent.getIntExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescsId = intent.getIntExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String path = intent.getStringExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME");
					// An empty path turns saving off. A null path with the flag set still gives
					// true, and savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSave = !"".equals(path) && intent.getBooleanExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist;

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expandTask = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
							if (this.expandTask != null) {
								String[] files = resources.getStringArray(trackFilesId);
								String[] titles = resources.getStringArray(trackTitlesId);
								String[] descriptions = resources.getStringArray(trackDescsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								Playlist.Builder taskCopy = this.expandTask;
								// The builder starts from the base id and name, copies flags,
								// options, metadata and extras, then appends the resource tracks.
								taskCopy.flags = basePlaylist.flags;
								taskCopy.options = basePlaylist.options;
								taskCopy.metadata = basePlaylist.metadata;
								taskCopy.extras = basePlaylist.extras;
								expandedPlaylist = taskCopy.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A CANCEL during the build calls expandTask.cancel(), which leads to
					// CANCELLED_EXPANDING below.
					if ((this.expandTask == null) || (!this.expandTask.isCancelled())) {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before it replaces the
							// current one and before PLAYLIST_EXPANDED goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio573398_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);

							// Saving comes after the expand broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (shouldSave) {
								this.savePlaylist(expandedPlaylist, path);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, basePlaylistID);
						}
						return;
					}

					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basePlaylistID);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String playlistPath = intent.getStringExtra("com.cyremex.songs.lasthits.PlaylistManager.extra.FILENAME");
				// This saves whatever the static field holds; if it is null, the result is
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, playlistPath);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it takes effect while a task is still running.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			// Once set, later LOAD results in this instance are reported as CANCELLED_LOADING, and
			// EXPAND as CANCELLED_EXPANDING.
			this.cancelled = true;
			if (this.loadTask != null) {
				this.loadTask.state = Playlist.FileTask.State.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			// stopSelf asks the system to destroy the service, and onDestroy then marks any
			// pending task as cancelled.
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and on the worker thread it matches an empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
