/*
 * Shows a podcast's episode list and controls its playback, downloads and track-info dialogs. The
 * screen binds to an audio playback service and an audio cache service in onStart and unbinds in
 * onStop, and it registers four broadcast receivers over the same span. The playlist comes from
 * one of two sources. A playlist manager service loads or expands it and replies by broadcast, or
 * onCreate builds it directly from parallel string-array resources. Whenever a playlist arrives or
 * a service connects, the screen reconciles its copy with the one the playback service holds. A
 * background CacheSyncTask then corrects each track's cache state against the files actually
 * present. Context-menu choices are routed by group id. Setting a track as a ringtone,
 * notification or alarm passes through a write-settings step and then a storage-permission step
 * before a separate service does the work.
 */
package com.ElraVia.RobertBarron;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity behind the episode list. It is the adapter's click and context-menu listener and the
 * click listener for the transport buttons. It keeps one Playlist that it shares with the playback
 * service and the adapter.
 */
public class Podcast27916 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Cache file that cacheConnection asks the cache service to load. AudioCacheServiceReceiver
	 * compares the LOADED broadcast's filename with this name, so that only this screen's cache
	 * load starts a sync.
	 */
	private static final String CACHE_FILENAME = "Podcast27916_cache.dat";
	/**
	 * File name sent with every load, save and expand request to the playlist manager service.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast27916_playlist.json";

	/**
	 * Key in the shared preferences file that applyRepeatMode writes and getRepeatMode reads. It
	 * stores the enum's name() so that valueOf can restore it.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own private preferences, written by savePreferences. bindAdapter
	 * reads the list index back to restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It differs
	 * from the 1 to 3 permission request codes, so the two callbacks never mistake one request for
	 * the other.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Player type assigned to audioService.playerType and sent as the PLAYER_TYPE extra whenever
	 * this screen starts or binds playback.
	 */
	static final int PLAYER_AUDIO_TRACK = 2;

	/**
	 * Context menu group ids identify the chosen action. Groups 1 to 3 are also used as
	 * runtime-permission request codes. The episode screen's context menu uses the download and
	 * playback ones as item ids.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	/**
	 * Download-and-play and download-only differ only in the autoplay flag passed to the cache
	 * service. That flag later decides whether the DOWNLOADED broadcast starts playback.
	 */
	static final int CONTEXT_MENU_DOWNLOAD = 11;
	static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_STREAM = 14;
	static final int CONTEXT_MENU_PLAY = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_REWIND = 18;
	static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Ids for the legacy managed dialogs. They share numeric values with menu and player
	 * constants, but dialogs have their own id space.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_METADATA = 3;

	/**
	 * Static switch that decides whether onTrackContextMenu offers the download entries at all.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance of this screen and consulted by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Reference taken from the playback service's binder in audioConnection. It stays null until
	 * that connection completes, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBinding becomes true when bindService is issued and cacheBound becomes true in
	 * onServiceConnected. onStart checks both so that no second bind is issued while the first is
	 * still pending, and onStop clears both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Most recent reconciliation task. startCacheSync replaces it, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. bindTrackInfoViews fills
	 * it, and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description. It is captured in onSaveInstanceState,
	 * restored in onCreate and applied after layout by bindTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the info dialog. setTrackInfoFields fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and bindTrackInfoViews hides any section whose
	 * field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_METADATA), because onPrepareDialog reads it to choose a loader. It
	 * is saved as a parcelable so that the progress dialog can resume after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The loader currently running, if any. The progress dialog's cancel listener and onDestroy
	 * cancel it, and showTrackInfo and clearPendingTrackInfo drop it once results arrive.
	 */
	MetadataLoader metadataLoader;
	/**
	 * Compared with a track's uri by isNewBadHtml and kept across recreation. It is volatile, so a
	 * write from one thread is seen by a read on another.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet fetched. onCreate fills it once from NavigationHelper, and share text uses
	 * it to get the source name.
	 */
	int accentColor = -1;
	/**
	 * The menu group (1 to 3) and list position waiting on a permission. -1 in both means nothing
	 * is pending. Every grant, denial or cancel path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTarget = -1;

	/**
	 * True when the playlist comes from the manager service rather than from resources. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation.
	 */
	private boolean playlistExpandable;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27916_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Always returns "podcast_event", because "Podcast" lowercases to "podcast" before the suffix
	 * is appended.
	 */
	private static String buildEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names the base activity uses for its parent lookup, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * A single Toast reused by applyRepeatMode, so repeated taps replace the message rather than
	 * queue new toasts.
	 */
	private Toast toast = null;

	private int titleTextColor = 0xDFFFFFFF;
	private int subtitleTextColor = 0xDFFFFFFF;
	/**
	 * Same bound/binding pair as the cache service. playTrackAt also sets audioBinding when it
	 * binds with its play intent.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * With these three false, the matching context-menu cases consume the selection without
	 * acting. Share is the only one of these features that is enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * onCreate sets it to false. Whenever it is true, the first service connection or bindAdapter
	 * plays track 0 and then clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Flipped by titleBlinker on each run, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when a loader callback posts them from elsewhere.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Updated only when the base class reports a real swatch, meaning any value other than -1.
	 */
	private int toolbarColor;

	// Display rotation recorded in onCreate()
	private int lastRotation = -1;

	/**
	 * True while the info dialog is up. It is saved so that onCreate knows a dialog was showing,
	 * and bindTrackInfoViews fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * Returns a pre-formatted string with the title of the current song,
	 * plus the album, artist, and year if available, followed by the URI
	 * of the current song.
	 */
	private String buildNowPlayingText(AudioItem currentItem)
	{
		String currentUri = "";
		if (currentItem != null)
		{
			String currentTitle = currentItem.title;
			if (currentTitle != null && currentTitle.length() > 0)
			{
				// Always include the track title
				String title = currentTitle;

				// Append any of the metadata we have
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Adds a bracketed list of whichever fields exist, comma-separated. For example,
				// title "Ep 1" with album "Live" and a year yields "Ep 1 (Live, <abbreviated
				// date>)" before the uri is appended.
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (haveYear)
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					title += ")";
				}

				// The title is non-empty here, so a space always separates it from the uri.
				if (title.length() > 0)
					title += " ";
				title += currentItem.uri;

				currentUri = title;
			}
			else
			{
				// Without a title only the uri is used. If the uri is also empty, the text passed
				// to listening_to stays empty.
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0)
					currentUri = currentItem.uri;
			}
		}

		return getString(R.string.listening_to, currentUri);
	}

	/**
	 * Starts the storage-permission step for a ringtone-type action. The group and position are
	 * recorded first so that the dialog and onRequestPermissionsResult can find the target later.
	 * The group doubles as the permission request code.
	 */
	private void requestStoragePermission(int menuGroup, int menuItemId)
	{
		pendingPermissionCode = menuGroup;
		pendingPermissionTarget = menuItemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the recorded group as the request code, so
									// onRequestPermissionsResult can map it back to a sound type.
									ActivityCompat.requestPermissions(Podcast27916.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE: // User chose 'No'
								default:
								{
									pendingPermissionCode = -1;
									pendingPermissionTarget = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface d)
						{
							pendingPermissionCode = -1;
							pendingPermissionTarget = -1;
						}
					});
			}
			else // User has never been asked to grant the permission
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);

				// onRequestPermissionsResult() will be notified when the
				// user either grants or denies the permission, and the action
				// will be handled there.
			}
		}
		else // Permission has been previously granted
		{
			// When the permission is already granted, the action runs immediately and the pending
			// pair is cleared, because no callback will follow.
			switch (menuGroup)
			{
				case CONTEXT_MENU_RINGTONE:
					setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_NOTIFICATION:
					setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_ALARM:
					setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTarget = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager service to load the saved playlist. The outcome arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a not-loaded reply leads to
		// refreshPlaylist. The maximum age goes with the request as an extra.
		Intent intent = new Intent("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.LOAD", null, this, Podcast27916_PlaylistManager.class);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Switches from the progress dialog to the info dialog. The loader and pending track are
	 * dropped at once so that nothing is cancelled or refetched afterwards. The view work is
	 * posted to the UI handler because this may be reached from a loader callback.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		metadataLoader = null;
		pendingTrack = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the progress dialog rather than hiding it, so the next
					// info request builds a fresh one and onPrepareDialog runs again.
					removeDialog(DIALOG_GETTING_METADATA);
					setTrackInfoFields(item, metadata);
					// A newly shown dialog starts at the top, unlike a dialog rebuilt after
					// recreation, which restores the saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfoFields(AudioItem item, ShoutcastMetadata metadata)
	{
		// The none() metadata is compared by identity. For it, or for null, only the item's own
		// title and description are used.
		if (metadata != null && metadata != ShoutcastMetadata.none())
		{
			String lineSeparator = System.getProperty("line.separator");
			// When the stream reports a current song, it goes under the item title after a blank
			// line, which takes two line separators.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Builds five lines: online or offline (status nonzero counts as online), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so bindTrackInfoViews hides those
		// sections for every track shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean cachedFileExists(String uri)
	{
		// False when the cache service isn't bound or the uri is null or empty. Otherwise the
		// service maps the uri to a local path, which is checked on disk.
		return (audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the whole playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_AUDIO_TRACK;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", PLAYER_AUDIO_TRACK);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, the service moves tracks itself.
				// Otherwise only the local cursor moves, and the list is redrawn so that the
				// highlight follows it.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				String message = "";
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the
				// cycle starts from the default, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : defaultRepeatMode());
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;

	private Playlist playlist;

	private CacheManager cacheSource;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;

	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static boolean isDebugLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return false;
	}

	private static boolean isPlaylistLoggingEnabled()
	{
		return false;
	}

	private static boolean isAutoPlayEnabled()
	{
		return true;
	}

	/**
	 * The menu item id carries the list position and the group id carries the action, as set up in
	 * onTrackContextMenu. Every known group counts as handled even when its feature flag or a null
	 * check stops it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1)
		{
			int menuId = item.getGroupId();
			switch (menuId)
			{
				case CONTEXT_MENU_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						// Write-settings access comes before storage access.
						// requestWriteSettingsPermission leads back through onActivityResult into
						// requestStoragePermission, which finally calls setAsSound.
						if (canWriteSettings())
							requestStoragePermission(CONTEXT_MENU_RINGTONE, position);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(CONTEXT_MENU_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_ALARM:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(CONTEXT_MENU_ALARM, position);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_SHARE:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(position);
							if (playlistItem != null)
							{
								String nowPlayingText = buildNowPlayingText(playlistItem);
								// If the built text is empty, the share falls back to naming the
								// source, the same fallback the options-menu share uses.
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to, NavigationHelper.getSourceName(this, accentColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_INFO:
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							// Recorded before the dialog is shown, because onPrepareDialog reads
							// it to choose how to fetch metadata.
							pendingTrack = playlistItem;
							showDialog(DIALOG_GETTING_METADATA);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						// Live streams and items that can't be cached are not downloaded.
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive())
						{
							// When the cache service is bound it is called directly. Otherwise a
							// DOWNLOAD intent starts it, so the download also works before binding
							// finishes. The AUTOPLAY extra makes the DOWNLOADED broadcast start
							// playback.
							if (audioCacheService != null)
								audioCacheService.download(playlistItem.uri, false, true);
							else
							{
								Intent i = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", playlistItem.uri);
								i.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", true);
								startService(i);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_DOWNLOAD_ONLY:
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive())
						{
							if (audioCacheService != null)
								audioCacheService.download(playlistItem.uri, false, false);
							else
							{
								Intent i = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", playlistItem.uri);
								i.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_CANCEL_DOWNLOAD:
				{
					// Cancelling needs a bound cache service, and there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
							audioCacheService.cancelDownload(playlistItem.uri);
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_STREAM:
				{
					// Stream and play share playTrackAt, which passes any saved position from the
					// cache.
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

				case CONTEXT_MENU_PLAY:
				{
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

				case CONTEXT_MENU_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						// Pause acts only when this is the active track of the playlist the
						// service is playing. For any other row the selection is consumed without
						// effect. Stop below follows the same rule.
						boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
						boolean isCurrentTrack = (isPlaylistPlaying && playlist.isActive(position));
						if (isCurrentTrack)
						{
							audioService.playerType = PLAYER_AUDIO_TRACK;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
						boolean isCurrentTrack = (isPlaylistPlaying && playlist.isActive(position));
						if (isCurrentTrack)
						{
							audioService.playerType = PLAYER_AUDIO_TRACK;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_REWIND:
				{
					boolean done = false;
					if (audioService != null && playlist != null)
					{
						boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
						boolean isCurrentTrack = (isPlaylistPlaying && playlist.isActive(position));
						// For the playing track the service seeks to 0 and the cached position is
						// also reset. For any other track only the cached position is reset, and
						// playTrackAt reads that position later as its SEEK_TO value.
						if (isCurrentTrack)
						{
							audioService.playerType = PLAYER_AUDIO_TRACK;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setPosition(playlist.getUri(position), 0);
							done = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(position), 0);
							done = true;
						}
						// The list is redrawn only when something changed, so that progress
						// indicators match.
						if (done)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_DELETE:
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null)
						{
							// Deletes through the bound service, or through a DELETE intent when
							// it isn't bound. The DELETED broadcast then shows a toast for tracks
							// in this playlist.
							if (audioCacheService != null)
								audioCacheService.deleteItem(playlistItem.uri);
							else
							{
								Intent i = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", playlistItem.uri);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}

		return (handled ? true : super.onContextItemSelected(item));
	}

	/**
	 * Applies the mode to the service, to the local playlist and to preferences, so that
	 * getRepeatMode returns it when a playlist is loaded later. commit writes synchronously. A
	 * null or empty message, as the options-menu callers pass, shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.ElraVia.RobertBarron.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Toast specified message if non-null
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Yes and No share one click listener that tells them apart by the which argument. Back or an
	 * outside touch goes to the cancel listener, which lets callers clear their pending state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.yes, onClickListener)
			.setNegativeButton(android.R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener);
		AlertDialog d = builder.create();
		d.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				// The permission is checked again rather than trusting the result code. When it
				// was granted and a request is pending, the flow continues to the storage step.
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingPermissionTarget != -1)
						requestStoragePermission(pendingPermissionCode, pendingPermissionTarget);
				}
				else
				{
					pendingPermissionCode = -1;
					pendingPermissionTarget = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isNewBadHtml(String uri)
	{
		// True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null,
		// every non-null uri counts as new.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void setStatusText(String statusText)
	{
		// The text is kept so that it can be saved, and the view is looked up lazily because
		// onStop and playTrackAt drop the reference.
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Opens the system screen that lets this package modify settings. Leaving it returns to
	 * onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int menuGroup, int menuItemId)
	{
		pendingPermissionCode = menuGroup;
		pendingPermissionTarget = menuItemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI takes the user straight to this app's entry.
						intent.setData(Uri.parse("package:com.ElraVia.RobertBarron"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: // User chose 'No'
					default:
					{
						pendingPermissionCode = -1;
						pendingPermissionTarget = -1;
						break;
					}
				}
			}
		},
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				pendingPermissionCode = -1;
				pendingPermissionTarget = -1;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Podcast27916_activity_title);

		// Get view references
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fetched only once per instance, because -1 marks it as unset.
		if (accentColor == -1)
			accentColor = NavigationHelper.getAccentColor(this);

		boolean showingDialog = false;
		// Restores the dialog state, the status text and the refresh-menu flags saved by
		// onSaveInstanceState. The keys match the ones written there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means the progress dialog was up, which counts as a dialog
			// being shown.
			if (pendingTrack != null)
				showingDialog = true;

			// Track info dialog fields
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore activity and menu item states
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayOnStart = false;

		// On start, if not already running, request to load playlist from disk
		if (!Podcast27916_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Normally a saved playlist up to 24 hours (86,400,000 ms) old is accepted. When a
				// dialog was showing before recreation, the maximum age passed is 0 instead.
				loadPlaylist((!showingTrackInfo && !showingDialog ? 24 * 3600 * 1000L : 0L)); // 24 hours
			}
			else // Create using hardcoded files, titles, descriptions, and types
			{
				// Builds the playlist directly from four parallel resource arrays and binds it
				// right away, with no broadcast round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.filePath = "Podcast27916/podcast_playlist_705678_483435_27916";
				builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.EXPANDING;

				// Get resource strings
				Resources r = getResources();
				String[] tracks = r.getStringArray(R.array.Podcast27916_track_files);
				String[] titles = r.getStringArray(R.array.Podcast27916_track_titles);
				String[] descriptions = r.getStringArray(R.array.Podcast27916_track_descriptions);
				String[] types = r.getStringArray(R.array.Podcast27916_track_types);

				// Create lists of objects
				builder.tracks = null;
				builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.EXPANDING;

				buildTracks:
				{
					// The arrays must all exist and have equal lengths. For example, three files,
					// three titles, three descriptions and two types leave tracks null, although
					// the timestamp and EXPANDED state are still set.
					if (tracks != null && titles != null && descriptions != null && types != null &&
						tracks.length == titles.length && tracks.length == descriptions.length && tracks.length == types.length)
					{
						builder.tracks = new ArrayList<AudioItem>(tracks.length);
						int itemCount = tracks.length;
						for (int i = 0; i < itemCount; i++)
						{
							if (builder.expanderState == Playlist.PlaylistBuilder.ExpanderState.CANCELLED)
								break buildTracks;
							String file = tracks[i];
							// valueOf throws IllegalArgumentException if a type string doesn't
							// exactly match an AudioItemType constant name.
							AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);
							AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
							itemBuilder.uri = file;
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.tracks.add(item);
						}
					}

					builder.timestamp = System.currentTimeMillis();
					builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.EXPANDED;
				}

				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.episodeClass = "com.ElraVia.RobertBarron.Podcast27916_Episode";

				playlist = builder.build();
				bindAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags, because after recreation the saved values
			// are already in place. The spinner restarts if the manager is mid-expansion.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
			if (Podcast27916_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Define ad slide show
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);

		// The rotation is kept so that this instance knows its starting orientation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the playlist exist and the service's playlist is the
		// same as this one.
		return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
	}

	/**
	 * Legacy managed dialogs are created once per id until removeDialog. onPrepareDialog runs on
	 * every showing and does the per-show work.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Clearing the flag on OK or cancel stops onSaveInstanceState from
						// recording the dialog as open.
						showingTrackInfo = false;
					}
				})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
					.create();
				break;
			}

			case DIALOG_GETTING_METADATA:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the loader and discards the dialog, so the
				// next info request starts a fresh fetch. This happens only when a loader is
				// running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataLoader != null)
						{
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share shows in the action bar as an icon when enabled and is removed otherwise.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for manager-loaded playlists. refreshSpinning carries a
		// spin requested before the menu existed, and startRefreshAnimation applies it to the new
		// item.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The pending fetch is cancelled and the service reference dropped. Unbinding and receiver
		// removal already happened in onStop.
		if (metadataLoader != null)
		{
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text comes from the service's current track unless it reports the no_track
				// string. After the service, the local playlist's current item is tried, and last
				// the source name.
				if (audioService != null && audioService.hasTrack())
				{
					String currentTitle = audioService.getCurrentTitle();
					if (currentTitle != null && currentTitle.length() > 0 &&
						!currentTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, currentTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, NavigationHelper.getSourceName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so that the list can return to it when the
				// expanded playlist is bound.
				savePreferences();
				refreshPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat items are consumed only when a playlist exists. Otherwise they fall
				// through to the base class.
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isPlaylistPlaying && trackIndex != -1)
					{
						// CLEAR_TOP reuses an episode screen already on the stack. The intent
						// carries only the index, so the playlist goes through the manager's
						// static holder.
						final Intent intent = new Intent(Podcast27916.this, Podcast27916_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast27916_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

		}

		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause because later callbacks may not run.
		savePreferences();
		// Paired with onRetainCustomNonConfigurationInstance, which sets the flag again during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The info dialog is filled from the fields on each show. The metadata dialog starts the
		// fetch that suits the pending track.
		if (id == DIALOG_TRACK_INFO)
			bindTrackInfoViews();
		else if (id == DIALOG_GETTING_METADATA)
		{
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				if (item.type.isLive())
				{
					// Live streams only have Shoutcast metadata to fetch
					if (isNewBadHtml(item.uri))
					{
						pendingTrack = item;
						StreamMetadataLoader shoutcastLoader = new StreamMetadataLoader(new ShowStreamInfo(this, item));
						metadataLoader = shoutcastLoader;
						shoutcastLoader.execute(item.uri);
					}
					else
						showTrackInfo(item, ShoutcastMetadata.none());
				}
				else
				{
					pendingTrack = item;
					if (item.isLocalFile())
					{
						// Local tracks are read from the app's assets
						FileMetadataLoader fileLoader = new FileMetadataLoader(new ShowTrackMetadata(this, item), new ShowTrackInfoFailure(this));
						metadataLoader = fileLoader;
						try
						{
							// Local tracks are assets under the playlist's audio folder. With
							// folder "audio" and uri "ep1.mp3", "audio/ep1.mp3" is opened, and
							// with no folder the uri alone is used.
							String uri = item.uri;
							String audioFolder = playlist.audioFolder;
							String uriPath = (audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri);
							AssetFileDescriptor d = getAssets().openFd(uriPath);
							fileLoader.execute(d);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							metadataLoader = null;
							pendingTrack = null;
							if (uiHandler != null)
							{
								uiHandler.post(new ShowTrackInfoWithoutMetadata(this, item));
							}
						}
					}
					else
					{
						// Remote tracks are fetched by uri. Success and failure go to separate
						// callbacks.
						RemoteMetadataLoader remoteLoader = new RemoteMetadataLoader(new ShowTrackMetadata(this, item), new ShowTrackInfoFailure(this));
						metadataLoader = remoteLoader;
						remoteLoader.execute(item.uri);
					}
				}
			}
			else
			{
				// Avoid dialog sticking on screen; this should never happen
				// but if it does at least we'll recover from it
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_METADATA);
						}
					});
				}
			}
		}
	}

	/**
	 * Puts the track info fields into the info dialog's views.
	 */
	void bindTrackInfoViews()
	{
		// Does nothing until the dialog has been inflated and is marked showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Title
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (titleTextView != null)
			{
				// An empty title is replaced by the track_has_no_title string rather than left
				// blank.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleTextView.setText(trackInfoTitle);
				else
					titleTextView.setText(getString(R.string.track_has_no_title));
			}

			// Artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section shows its heading, divider and text only when its field is non-empty.
			// Otherwise all three are GONE, so no blank rows remain. The album, year, stream and
			// description sections below follow the same rule.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			// Shoutcast
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			// Description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position once the view is laid out
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A track info dialog shown anew starts at its top.
	 */
	void refreshTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The metadata request is over: nothing is left to cancel or to fetch again.
	 */
	void clearPendingTrackInfo()
	{
		metadataLoader = null;
		pendingTrack = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is visible only while the service plays this playlist and a
		// current index is set. The supportInvalidateOptionsMenu calls after connecting or loading
		// re-run this.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean enable = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.sameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				enable = (isPlaying && trackIndex != -1);
			}
			item.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu group chosen in requestStoragePermission, and the target
		// position comes from the pending field. An empty result array means the request was
		// cancelled.
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
			{
				// If the request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case CONTEXT_MENU_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case CONTEXT_MENU_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared for every request code, granted or not.
		pendingPermissionCode = -1;
		pendingPermissionTarget = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When returning to a manager-loaded playlist, an EXPANDED status triggers a fresh
		// expansion and SAVED reloads a file up to 24 hours old. Any other status is left alone.
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Podcast27916_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 3600 * 1000L); // 24 hours
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set during a configuration change. onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written under the same keys that onCreate reads. The pending track is saved only when a
		// fetch is in progress.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		// Metadata fields
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog, and only while it is shown. Otherwise
		// the last stored offset is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Activity states
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private boolean canWriteSettings()
	{
		boolean ok = true;
		// Before API 23 there is no runtime check, so the result is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ok = Settings.System.canWrite(this);
		return ok;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Determine players
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		ensureAudioServiceBound();

		// Binding is skipped while bound or while a bind is pending.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			bindService(new Intent("com.ElraVia.RobertBarron.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver so we know what's going on
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.DELETED");
			filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.LOADED");
			filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraVia.RobertBarron.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraVia.RobertBarron.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraVia.RobertBarron.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraVia.RobertBarron.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraVia.RobertBarron.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Also called after the cache receiver starts playback, so that the screen attaches to the
	 * service that playback started.
	 */
	private void ensureAudioServiceBound()
	{
		// Bind unless already bound or waiting for onServiceConnected()
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.ElraVia.RobertBarron.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", PLAYER_AUDIO_TRACK);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if necessary
		if (playlistExpandable && !Podcast27916_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The cache is detached from the adapter before the cache service is unbound, so the
		// adapter stops using it.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheManager(null);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references to views
		trackTitleView = null;
		seekBar = null;

		// Removes the progress view from the refresh item and clears refreshSpinning.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
			toolbarColor = swatchColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Background pass that matches the cache's state for each track with reality. It reads the
	 * activity's playlist and service fields from the worker thread and returns TRUE when it
	 * changed anything, so that onPostExecute redraws the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean playlistModified = false;

			// If we have a playlist and a cache, make sure cache item states
			// are accurate with respect to the actual files present
			if (playlist != null && audioCacheService != null)
			{
				boolean externalStoragePresent = false;
				String cardStatus = Environment.getExternalStorageState();
				// Read-only media counts as present, because a downloaded file only needs to be
				// readable.
				if (Environment.MEDIA_MOUNTED.equals(cardStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(cardStatus))
					externalStoragePresent = true;

				boolean wiFiPresent = ConnectivityCheck.isWifiConnected();

				if (audioService != null)
				{
					boolean playlistIsPlaying = playlist.sameAs(audioService.getPlaylist());
					// When another playlist is playing, every track is compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = (playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean isCurrentTrack = AudioItem.sameTrack(playlistItem, currentItem);

							// Make sure each cache item is assigned the proper state
							if (audioCacheService.contains(uri))
							{
								CacheItem item = audioCacheService.getItem(uri);
								// A downloaded flag is cleared when storage is gone or the file is
								// missing. For example, with the card unmounted every downloaded
								// track is reset and the list redraws.
								if (item.downloaded && !(externalStoragePresent && cachedFileExists(uri)))
								{
									audioCacheService.setDownloaded(uri, false);
									playlistModified = true;
								}
								CacheItem.CacheState trackState = item.state;
								// Queued downloads start only on Wi-Fi. A PLAYING or STREAMING
								// state left on a track that isn't the current one becomes
								// STOPPED.
								if (wiFiPresent && trackState == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isLive())
										audioCacheService.download(playlistItem.uri, false, false);
								}
								else if ((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) &&
									(!playlistIsPlaying || !isCurrentTrack))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistModified = true;
								}
							}

							// Make sure the current track's cache status is accurate
							if (playlistIsPlaying && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										playlistModified = true;
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										playlistModified = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistModified = true;
								}
							}
						}
					}
				}
				else
				{
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded &&
								!(externalStoragePresent && cachedFileExists(uri)))
							{
								audioCacheService.setDownloaded(uri, false);
								playlistModified = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			// Returns a Boolean because AsyncTask's result is typed as Object here.
			return new Boolean(playlistModified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean)o;

			// Redraws only for a completed pass that changed something, and only while the list
			// view exists.
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startCacheSync()
	{
		// A new task is started each time the audio service connects, the cache service connects,
		// or the cache file finishes loading. It replaces the one before, which is cancelled, so
		// onStop has only the most recent one to cancel.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Tracks the playback-service connection. On connect it sets the shared playlist, starts a
	 * cache sync, honours autoPlayOnStart and refreshes the menu.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			audioBound = true;
			isDebugLoggingEnabled();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same playlist, that object
				// is adopted so both sides share its current index and state. If it holds a
				// different non-empty playlist, it is left playing that one.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopt the service's copy of this playlist
					if (playlist.sameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_AUDIO_TRACK;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_AUDIO_TRACK;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}

				isAutoPlayEnabled();
				startCacheSync();

				if (autoPlayOnStart)
				{
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is reset. audioService and audioBinding are left as they are.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			// Loading the cache file finishes with a LOADED broadcast, which starts another sync
			// once the states are in memory.
			audioCacheService.requestCache(CACHE_FILENAME);
			isAutoPlayEnabled();

			if ((audioService != null && playlist != null) && playlist.sameAs(audioService.getPlaylist()))
				audioService.setAutoPlay(true);

			// Add cache to adapter (which might not exist yet)
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheManager(audioCacheService);

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The adapter is detached so that it no longer uses the disconnected cache service.
			cacheBound = false;
			cacheSource = null;
			isAutoPlayEnabled();
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheManager(null);
		}
	};

	/**
	 * Each run flips the time view between visible and invisible. The timing comes from
	 * BlinkTimer.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{

		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (titleVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once and reschedules itself every 1000 ms through the seek bar
	 * while the service is playing. It stops by itself when playback stops or the seek bar
	 * reference is gone.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means none is known, and the time reads "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(FormatUtils.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast27916.this.seekUpdater, 1000L);
				}
				else
					isDebugLoggingEnabled();
			}
		}
	};

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored. The episode screen gets only the index, so the playlist
		// goes through the manager's static holder, and the screen opens after the ad step.
		if (position >= 0)
		{
			final Intent intent = new Intent(Podcast27916.this, Podcast27916_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast27916_PlaylistManager.setPlaylist(playlist);
			com.ElraVia.RobertBarron.AdLoader.runAfterAd(this, new com.ElraVia.RobertBarron.AdClickAction(this, intent));
		}
	}

	/**
	 * Builds the row's menu from its cache and playback state. Without a bound cache service only
	 * Info and Share appear. The group id of each entry selects the action in
	 * onContextItemSelected, and its item id carries the position.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		// Starts as true and is cleared unless the service plays this playlist and this row is
		// active.
		boolean isCurrentTrack = true;
		if (playlist != null && playlist.hasItem(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				// This branch is for tracks that can be cached but are neither downloaded nor
				// cached. For example, a track in DOWNLOADING state gets Cancel download but
				// neither Download nor Stream.
				if (item != null && item.isCacheable() && !item.isDownloaded() && !audioCacheService.isCached(item.uri))
				{
					if (downloadsEnabled)
					{
						String uri = item.uri;
						CacheItem.CacheState state;
						// Download is offered unless the track is already queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while it
						// streams.
						boolean canDownload = (audioCacheService != null && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
						if (canDownload)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(CONTEXT_MENU_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

					String streamUri = item.uri;
					CacheItem.CacheState streamState;
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null && (streamState = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING);
					if (canStream)
						menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);

					if (!(audioService != null && playlist.sameAs(audioService.getPlaylist())) || !playlist.isActive(position))
						isCurrentTrack = false;
					if (isCurrentTrack && audioService.isPlaying())
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				else // Item has been downloaded or can't be cached
				{
					if (!(audioService != null && playlist.sameAs(audioService.getPlaylist())) || !playlist.isActive(position))
						isCurrentTrack = false;
					// For downloaded or uncacheable tracks, the playlist's own status decides the
					// entries. Play is hidden only while this row is current and Playing.
					AudioService.PlaybackState status = playlist.status;
					if (!isCurrentTrack || status != AudioService.PlaybackState.Playing)
						menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack)
					{
						if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing)
							menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						if (status != AudioService.PlaybackState.Stopped)
							menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					// Delete is offered only for tracks the cache actually holds.
					if (item != null && audioCacheService.isCached(item.uri))
						menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}

			menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_info);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Makes the row current, fetches the item through the adapter's playlist and hands the whole
	 * playlist to the service with a play command for that index. It does nothing without the item
	 * or a service.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (adapter.playlist != null ? adapter.playlist.getItem(position) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_AUDIO_TRACK;
			audioService.setAutoPlay(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", position);

			// If the track is currently in the cache, start it at the proper position
			if (audioCacheService != null)
			{
				// A saved position of 0 or more from the cache becomes the SEEK_TO extra, so
				// playback resumes where it stopped.
				int savedPosition = audioCacheService.getProgress(item.uri);
				if (savedPosition >= 0)
					intent.putExtra("com.ElraVia.RobertBarron.extra.SEEK_TO", savedPosition);
			}

			startService(intent);

			// Dropped so that the next status update looks the title view up again.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, which sets audioBinding
			// until the connection arrives.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsSound(int position, int soundType)
	{
		String cardStatus = Environment.getExternalStorageState();
		// Only writable (mounted) storage qualifies here, unlike the cache sync, which also
		// accepts read-only media.
		boolean externalStoragePresent = Environment.MEDIA_MOUNTED.equals(cardStatus);
		if (externalStoragePresent)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.hasItem(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Devices without telephony can't have a ringtone
						boolean isPhone = true;
						TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (phone != null)
							isPhone = (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						// Devices whose phone type is NONE can't take a ringtone, though
						// notification and alarm sounds are still allowed.
						if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Start a service to set the sound without blocking this thread
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The work is done by SetRingtoneService, which receives the item, the
							// playlist's audio folder and the RingtoneManager type. It reports
							// back through the RINGTONE_SET or ERROR broadcast.
							intent.putExtra("com.ElraVia.RobertBarron.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ElraVia.RobertBarron.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.ElraVia.RobertBarron.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used by this screen to display names. Any other type
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		String name = "";
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void refreshPlaylist()
	{
		// Puts a playlist shell into the manager's static holder (path, modes and episode class,
		// with no tracks assigned here). The manager then expands it from the four resource arrays
		// and saves it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and either
		// ends the spinner.
		Intent intent = new Intent("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27916_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.filePath = "Podcast27916/podcast_playlist_705678_483435_27916";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClass = "com.ElraVia.RobertBarron.Podcast27916_Episode";
		Podcast27916_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27916_track_files);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27916_track_titles);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27916_track_descriptions);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27916_track_types);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Handles cache-service broadcasts: redraws on status changes, starts playback after an
	 * autoplay download, reports deletions and errors, and starts a sync when this screen's cache
	 * file has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoPlayEnabled();
			String action = intent.getAction();
			if ("com.ElraVia.RobertBarron.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.ElraVia.RobertBarron.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					int trackIndex = -1;
					if (playlist != null)
						trackIndex = playlist.indexOf(fileUri);
					// Only a download requested with autoplay for a uri in this playlist starts
					// playback. A uri not found gives index -1 and is ignored.
					if (trackIndex != -1 && intent.getBooleanExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false))
					{
						// Update track status and start playing
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = PLAYER_AUDIO_TRACK;
							audioService.setAutoPlay(isAutoPlayEnabled());
						}
						// The action string is written out rather than asked of audioService, so
						// playback starts even while the service isn't bound.
						// ensureAudioServiceBound then attaches to it.
						Intent serviceIntent = new Intent("com.ElraVia.RobertBarron.audio.action.PLAY", null, Podcast27916.this, AudioService.class);
						serviceIntent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", PLAYER_AUDIO_TRACK);
						startService(serviceIntent);
						ensureAudioServiceBound();
					}
				}
			}
			else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");
				// The toast appears only for files belonging to this playlist.
				if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOf(fileUri) != -1)
					Toast.makeText(Podcast27916.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
				if (filename != null && filename.equals(CACHE_FILENAME))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast27916.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Receives the outcome from SetRingtoneService. Both outcomes are accepted with no further
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElraVia.RobertBarron.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ElraVia.RobertBarron.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Ignores every playback broadcast unless the service is playing this screen's playlist. State
	 * changes redraw the list, position changes move the seek bar and errors become the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.ElraVia.RobertBarron.extra.STATE");
					int player = intent.getIntExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ElraVia.RobertBarron.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.ElraVia.RobertBarron.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(FormatUtils.formatMillis(seekPosition));
					}
					else
						isDebugLoggingEnabled();
				}
				else if ("com.ElraVia.RobertBarron.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
				}
				else if ("com.ElraVia.RobertBarron.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ElraVia.RobertBarron.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE");
					if (message != null)
						setStatusText(message);
				}
			}
		}
	}

	/**
	 * Handles playlist-manager replies. A loaded or expanded playlist replaces the current one,
	 * takes the saved repeat mode and current shuffle mode, is synced with the service and then
	 * bound. A load that found nothing leads to an expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares against the old copy. A
				// service with no playlist also counts as playing this one.
				boolean servicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast27916_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					bindAdapter();
					// A loaded playlist is saved again at once. An expanded one is not, because
					// the expand request already asked the manager to save it.
					savePlaylist();

					// If the service was already playing the list we loaded, make sure it's
					// synced up to the new copy of the list we have.
					if (servicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_AUDIO_TRACK;
					}

					isPlaylistLoggingEnabled();
					isDebugLoggingEnabled();
					isAutoPlayEnabled();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean servicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast27916_PlaylistManager.getPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					bindAdapter();

					if (servicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_AUDIO_TRACK;
					}

					isAutoPlayEnabled();
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus constant name.
					// Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The intent carries only the file name, so the playlist is placed in the manager's static
		// holder just before the service starts.
		Intent intent = new Intent("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.action.SAVE", null, this, Podcast27916_PlaylistManager.class);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast27916_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Swaps a progress view into the refresh item. Before the menu exists it sets refreshSpinning
	 * instead, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinning = false;
	}

	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, or 0 when none is fully visible, for example
			// with an empty list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null)
					{
						// The playback state is stored by enum name together with the current
						// track index.
						editor.putString(PREF_PLAYER_STATE, playlist.status.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Makes the new playlist the service's playlist while keeping the service's current track. A
	 * service playing a different playlist (neither equal to the old one nor the same as the new
	 * one) is left untouched.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service holds the old playlist object, the index is not carried over,
				// but the state is still copied and the new list handed over.
				if (!servicePlaylist.equals(this.playlist))
				{
					if (!servicePlaylist.sameAs(newPlaylist))
						return;

					// Carry the service's current track over to the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							findItem:
							{
								if (newPlaylist.tracks != null && currentItem != null)
								{
									int size = newPlaylist.tracks.size();
									for (trackIndex = 0; trackIndex < size; trackIndex++)
									{
										if (currentItem.equals(newPlaylist.tracks.get(trackIndex)))
											break findItem;
									}
								}
								trackIndex = -1;
							}
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// A search that found nothing leaves -1, which hasItem rejects, so the current
					// index is kept.
					if (newPlaylist.hasItem(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes the service's live playback state so that the adapter shows
				// it correctly.
				newPlaylist.status = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_AUDIO_TRACK;
		}
	}

	private void bindAdapter()
	{
		if (recyclerView != null)
		{
			// The first call creates the adapter with this activity as its listener. Later calls
			// swap in the new playlist and attach the cache service if it is bound.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, audioCacheService));
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheManager(audioCacheService);
				}
			}

			// Scroll to proper position if necessary
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Restores the scroll position saved by savePreferences, or the top when nothing
				// was saved.
				int index = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			// Auto play if appropriate
			if (autoPlayOnStart && playlist != null && audioService != null)
			{
				boolean servicePlaying = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !servicePlaying)
					playTrackAt(0);
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * The repeat mode that applyRepeatMode saved last, or OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.ElraVia.RobertBarron.SoundBoardActivity", Context.MODE_PRIVATE);
		// Restores the name written by applyRepeatMode. A stored string that isn't a RepeatMode
		// constant makes valueOf throw.
		return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, defaultRepeatMode().name()));
	}

	/**
	 * Returns SEQUENTIAL, because shuffle is assigned that value before the null check. The
	 * resource-built playlist, the refresh shell and loaded playlists all take their shuffle mode
	 * from here.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}
}
