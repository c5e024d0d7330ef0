/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file from
 * internal storage and checks its age. ACTION_EXPAND builds a larger playlist from the current one
 * plus four string-array resources, and ACTION_SAVE writes the current playlist to a private file.
 * The result is held in the static currentPlaylist, shared by every instance in the process, and
 * each outcome is announced with a broadcast. Progress is kept in the volatile status field and
 * mirrored into SharedPreferences, so the static getStatus helpers can read it without a service
 * reference. ACTION_CANCEL is handled on the main thread in onStartCommand and sets flags that the
 * worker checks once loading or expanding returns.
 */
package com.ElraVia.RobertBarron;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27916_PlaylistManager extends IntentService {

	/**
	 * Holds the last loaded or expanded playlist; being static, it outlives this service instance
	 * and is what ACTION_SAVE and ACTION_EXPAND start from.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; broadcastError copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file being read or written; onStartCommand and onDestroy change its state from the main
	 * thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * The expander of the latest ACTION_EXPAND, kept in a field so a cancel on the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// Non-public constants.
	private static final String PREFS_NAME = "com.example.podcasts.Podcast27916.PlaylistManager";

	// Public constants.
	public static final String ACTION_LOAD = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions are sent with CATEGORY_DEFAULT; receivers use the extras below to tell
	 * which file or playlist a result is for.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.ERROR";
	/**
	 * The RES_ID extras carry string-array resource ids for ACTION_EXPAND, and
	 * EXTRA_MAX_AGE_MILLISECS defaults to one day when absent.
	 */
	public static final String EXTRA_FILENAME = "com.ElraVia.RobertBarron.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ElraVia.RobertBarron.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ElraVia.RobertBarron.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraVia.RobertBarron.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraVia.RobertBarron.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraVia.RobertBarron.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ElraVia.RobertBarron.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ElraVia.RobertBarron.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraVia.RobertBarron.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Podcast27916_PlaylistManager() {
		super("Podcast27916_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread for every start, so a cancel takes effect while onHandleIntent is
	 * still busy on the worker thread. The cancel intent still goes to super, which queues it for
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {

			final String action = intent.getAction();

			// The requested actions are
			// ACTION_CANCEL

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// The worker may be using these objects right now; changing them here reaches work
				// already in progress.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, and onDestroy then cancels any file or expander still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread one intent at a time in arrival order, so a load, expand and save
	 * sent together happen in that order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// The requested actions are
			// ACTION_LOAD
			// ACTION_EXPAND
			// ACTION_SAVE
			// ACTION_CANCEL

			if (ACTION_LOAD.equals(action)) {

				// Load the playlist.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day; a value of zero or less
				// turns off the stale check in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				Playlist playlist = null;

				// setStatus comes before broadcastError in every failure path because
				// broadcastError reads the current status.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// A cancel can arrive mid-load, so the service flag, the file and any expander
					// are all checked before a result is reported.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers that call
							// getPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, and that status travels in EXTRA_STATUS. Example: a
						// one-day limit and a file written 25 hours ago gives STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expand the playlist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion starts from the playlist loaded or expanded earlier; with none,
				// ERROR_EXPANDING is reported.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {

					// Kept so the error broadcasts below still name the source playlist.
					String originalId = originalPlaylist.id;

					// Each resource id defaults to 0 when absent; the four arrays go to expand in
					// the order urls, titles, descriptions, types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a file name other than "" and the extra set. A null name
					// still passes here, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// This one's been cancelled already.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else {
						Resources resources;
						// The new expander is stored in the field before expand runs so a cancel
						// from the main thread can reach it; it copies the source playlist's id,
						// title, roots, file name and category.
						if (originalPlaylist != null && (resources = getResources()) != null
								&& (expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title)) != null) {
							String[] urls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							expander.webRoot = originalPlaylist.webRoot;
							expander.fileRoot = originalPlaylist.fileRoot;
							expander.fileName = originalPlaylist.fileName;
							expander.category = originalPlaylist.category;
							playlist = expander.expand(urls, titles, descriptions, types)
									.toPlaylist();
						}

					}
					// Checked first so an expansion cancelled midway is reported as cancelled
					// rather than as a failure.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// and it, not the original, is what gets saved.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before the save result.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else if (!cancelled) {
						// A cancel that came before the expand began was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if
				// nothing has been loaded or expanded.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/*
	 * Load a playlist from the named file in internal storage. Returns null if
	 * the file is stale, missing, unreadable or the load was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

		Playlist playlist = null;

		// The new file object goes in the field before reading so onStartCommand can reach it
		// during the read.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the read, so time spent reading does not count toward
				// the file's age.
				long timestamp = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				if (!playlistFile.isCancelled()) {
					// A FAILED read returns null with ERROR_LOADING.
					if (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
						long age = timestamp - playlistFile.timestamp;
						// Stale when the limit is positive and the age is negative (a timestamp in
						// the future) or over the limit. Example: limit 86,400,000 and age
						// 90,000,000 gives STALE and no playlist; a limit of 0 builds the playlist
						// whatever the age.
						if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = new Playlist(playlistFile, this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty name fails with ERROR_SAVING before any file is opened.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;

					DataOutputStream dos = null;
					try {
						// openFileOutput with MODE_PRIVATE replaces any earlier file of that name;
						// the buffered data stream batches the writes.
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
					} catch (IOException e) {
						// The file is marked FAILED and the exception rethrown so the outer catch
						// reports ERROR_SAVING.
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e;
					} finally {
						if (dos != null) {
							// close sits in a nested finally so it runs even when flush throws;
							// the SAVED broadcast comes only after the stream is closed.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and stores its name under STATUS; commit writes synchronously,
	 * so a getStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text goes through valueOf, so
	 * it must be a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// True for SAVING and also for EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The file name and playlist id extras are added only when not null, so callers pass null for
	 * whichever does not apply.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A file is left alone while status is SAVING; an unfinished file otherwise becomes
		// CANCELLED and an unfinished expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null &&
				(expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
