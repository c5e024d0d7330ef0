/*
 * Runs one MediaPlayer at a time behind a PlaybackController, and takes commands either from
 * intent actions in onStartCommand or from bound callers through ServiceBinder. playTrack releases
 * the old player, records the track in both the service and the playlist, picks the data source
 * and prepares asynchronously. onPrepared then starts playback, while onCompletion and onError
 * move on or stop. Every state change goes through setPlaybackState, which mirrors the state into
 * the playlist and broadcasts it. While playing, a handler task reports the position every second.
 * A delayed stop task ends the service after a stop or a long pause, unless play or setActive
 * cancels it first.
 */
package com.ElraVia.RobertBarron;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays a playlist with MediaPlayer: a downloaded episode from the cache, any other remote one by
 * streaming. It advances by the playlist's repeat mode and broadcasts its state, position, track
 * and errors for the screens to follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	enum AudioFocus
	{
		NoFocus,
		Focused
	}

	public static final String ACTION_PLAY = "com.ElraVia.RobertBarron.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.ElraVia.RobertBarron.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.ElraVia.RobertBarron.audio.action.STOP";
	public static final String ACTION_SKIP = "com.ElraVia.RobertBarron.audio.action.SKIP";
	public static final String ACTION_PREVIOUS = "com.ElraVia.RobertBarron.audio.action.PREVIOUS";
	public static final String ACTION_REWIND = "com.ElraVia.RobertBarron.audio.action.REWIND";

	static final String EXTRA_TRACK_INDEX = "com.ElraVia.RobertBarron.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.ElraVia.RobertBarron.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = "com.ElraVia.RobertBarron.extra.SEEK_TO";

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "playback";

	/**
	 * Only setPlaybackState assigns this field, so the playlist's status and the broadcasts stay
	 * in step with it.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	int playerType;
	/**
	 * -1 means no track has been chosen yet, and play then starts from index 0.
	 */
	int currentTrack = -1;
	/**
	 * Null whenever no player exists. releasePlayer clears it, and isPrepared checks it before any
	 * player call.
	 */
	PlaybackController controller;
	/**
	 * AudioFocusHelper writes this field on focus loss, so it is not private.
	 */
	AudioFocus focusState = AudioFocus.NoFocus;
	AudioFocusHelper focusManager;
	private Playlist playlist;
	/**
	 * When false, a finished track stops playback instead of advancing.
	 */
	private boolean autoPlay = true;
	/**
	 * True only when the data source is the remote address itself, not a cached file or an asset.
	 */
	private boolean streaming;
	/** Where the track being prepared starts, in milliseconds; -1 for its start. */
	private int pendingSeek = -1;
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms only while playing, so the chain ends by itself after a
	 * pause or a stop.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (isPlaying())
			{
				saveCurrentProgress();
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Checks the state again when it fires, so a service that was playing again by then keeps
	 * running.
	 */
	private final Runnable stopTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isPlaying())
				stopSelf();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusManager = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent can be null when the system restarts the service. A null action matches none
		// of the branches, and calling equals on the constant avoids a NullPointerException.
		String action = (intent != null ? intent.getAction() : null);
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
			pause(true);
		else if (getStopAction().equals(action))
			stop();
		else if (getSkipAction().equals(action))
			skip();
		else if (getPreviousAction().equals(action))
			previous();
		else if (getRewindAction().equals(action))
			rewind();
		// START_NOT_STICKY means the service is not recreated after being killed, so playback does
		// not resume by itself.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Both the progress task and the stop task are dropped before the player is released, so
		// neither can run on a dead service.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getSkipAction()
	{
		return ACTION_SKIP;
	}

	public String getNextAction()
	{
		return getSkipAction();
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getRewindAction()
	{
		return ACTION_REWIND;
	}

	/**
	 * Minutes that a stopped service waits before it ends.
	 */
	int getStopDelay()
	{
		return 5;
	}

	/**
	 * Minutes that a paused service waits before it ends.
	 */
	int getInactivityAllowance()
	{
		return 30;
	}

	/**
	 * Plays the intent's TRACK_INDEX (the current track when it has none, the first when that is
	 * none either) from its SEEK_TO. The current track, paused or playing, goes on from where it is
	 * or from SEEK_TO.
	 */
	void play(Intent intent)
	{
		handler.removeCallbacks(stopTask);
		// An intent without an index replays the current track. Example: currentTrack -1 with no
		// index gives -1, which the next line turns into 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrack);
		if (index == -1)
			index = 0;
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		// Playback resumes in place only when the same track is already paused or playing and the
		// playlist agrees on the index. Example: paused on track 2, an intent with index 2 and
		// SEEK_TO 30000 seeks and resumes, while index 3 builds a new player.
		if ((isPaused() || isPlaying()) && index == currentTrack && playlist != null && playlist.getCurrentIndex() == index)
		{
			// 0 is a valid seek here, unlike pendingSeek in startPlayer, which skips 0.
			if (seekTo >= 0)
				controller.seekTo(seekTo);
			if (isPaused())
			{
				setPlaybackState(PlaybackState.Playing);
				startPlayer();
			}
		}
		else
			playTrack(index, seekTo);
	}

	private void playTrack(int index, int seekTo)
	{
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null)
		{
			// An index with no item stops playback instead of leaving the old track playing.
			stop();
			return;
		}
		// The old player goes first, before currentTrack and the playlist index move to the new
		// track.
		releasePlayer();
		currentTrack = index;
		playlist.setCurrentIndex(index);
		pendingSeek = seekTo;
		// TRACK_CHANGED goes out before preparing, so screens can show the new track while it
		// loads.
		Intent trackChanged = newBroadcast("com.ElraVia.RobertBarron.broadcast.TRACK_CHANGED");
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		sendBroadcast(trackChanged);

		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The controller is told whether the item is not a live stream.
		controller = new PlaybackController(player, !item.type.isLive());
		// The path getFilePath derives for the address. A file already there means the episode was
		// downloaded, so it plays from disk and is not streamed.
		String cachedPath = AudioCacheMap.EMPTY.getFilePath(item.uri);
		streaming = false;
		try
		{
			if (item.isLocalFile() || item.isAsset())
			{
				String path = (item.isAsset() ? item.uri.replace("file:///android_asset/", "") : playlist.audioFolder + "/" + item.uri);
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
			else if (new File(cachedPath).exists())
				player.setDataSource(cachedPath);
			else
			{
				streaming = true;
				player.setDataSource(item.uri);
			}
			// Preparing is broadcast before prepareAsync, so screens know a track is loading until
			// onPrepared fires.
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A failure to open or set the source goes the same way as a player error. The player
			// is released and an ERROR with codes (1, 0) is broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle());
		startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Progress is cleared first, while currentTrack still names the finished track. Advancing
		// first would clear the next track instead.
		clearSavedProgress();
		// -1 from advance, or autoPlay being off, ends playback.
		int next = (autoPlay && playlist != null ? playlist.advance(Playlist.TrackAdvanceReason.COMPLETED) : -1);
		if (next != -1)
			playTrack(next, -1);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		Intent error = newBroadcast("com.ElraVia.RobertBarron.broadcast.ERROR");
		// The message joins the track title with the error's what and extra codes, for example
		// "Title (1, 0)".
		error.putExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE", getString(R.string.error_message, getTrackTitle() + " (" + what + ", " + extra + ")"));
		sendBroadcast(error);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	void startPlayer()
	{
		// Focus is asked for on every start, but playback starts even if the request is refused.
		tryToGetAudioFocus();
		// Only a positive position is applied. The value is then reset, so a later resume does not
		// jump back to it.
		if (pendingSeek > 0)
			controller.seekTo(pendingSeek);
		pendingSeek = -1;
		controller.player.start();
		// Removing before posting keeps a single progress chain when startPlayer runs again.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	void tryToGetAudioFocus()
	{
		if (focusState != AudioFocus.Focused && focusManager.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = AudioFocus.Focused;
	}

	/**
	 * Pauses a playing track, keeping its position when savePosition is set.
	 */
	void pause(boolean savePosition)
	{
		if (isPlaying())
		{
			controller.player.pause();
			if (savePosition)
				saveCurrentProgress();
			setPlaybackState(PlaybackState.Paused);
			// This runs after the state becomes Paused, so scheduleStop uses the longer inactivity
			// allowance.
			scheduleStop();
		}
	}

	void pauseIfPlaying()
	{
		if (isPlaying())
			pause(true);
	}

	void playIfPaused(Intent intent)
	{
		if (isPaused())
			play(intent);
	}

	void stop()
	{
		// The position is saved before the release, because getPosition needs a prepared
		// controller.
		if (isPrepared())
			saveCurrentProgress();
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		if (focusState == AudioFocus.Focused)
		{
			focusManager.abandonFocus();
			focusState = AudioFocus.NoFocus;
		}
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		// The state is already Stopped here, so the delay is getStopDelay: 60000 × 5 = 300000 ms.
		scheduleStop();
	}

	void skip()
	{
		if (playlist != null)
		{
			// The old track's position is saved before advance moves the playlist.
			onSkip();
			int next = playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
			// When advance gives -1, the current track keeps playing unchanged.
			if (next != -1)
				playTrack(next, -1);
		}
	}

	void previous()
	{
		if (playlist != null)
		{
			onSkip();
			// The index from previous is used as given. playTrack stops playback if no item exists
			// there.
			playTrack(playlist.previous(), -1);
		}
	}

	void rewind()
	{
		seekTo(0);
	}

	/**
	 * Plays the address that the intent's data gives, as a list of its own.
	 */
	void handleUrl(Intent intent)
	{
		// An intent without data is ignored, and the current playlist stays as it is.
		String url = intent.getDataString();
		if (url != null)
		{
			logUrl(url);
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.uri = url;
			item.title = url;
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.filePath = url;
			// The address serves as both the uri and the title of the one-item list, so it is also
			// what the notification shows.
			builder.tracks = Collections.singletonList(item.build());
			setPlaylist(builder.build());
			// Playback always starts at the beginning of the new one-item list.
			playTrack(0, -1);
		}
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			controller.seekTo(position);
			// The requested position is reported, not one read back from the player.
			saveProgress(getCurrentItem().uri, position);
		}
	}

	/**
	 * Reports an item's position: the screens keep it in the cache.
	 */
	protected void saveProgress(String uri, long position)
	{
		Intent intent = newBroadcast("com.ElraVia.RobertBarron.broadcast.POSITION_CHANGED");
		intent.putExtra("com.ElraVia.RobertBarron.extra.FILE", uri);
		// The position is narrowed to int milliseconds for the extra.
		intent.putExtra("com.ElraVia.RobertBarron.extra.SEEK_POSITION", (int)position);
		sendBroadcast(intent);
	}

	protected void saveCurrentProgress()
	{
		if (isPrepared())
			saveProgress(getCurrentItem().uri, getPosition());
	}

	/**
	 * A track played to its end starts from its beginning next time.
	 */
	protected void clearSavedProgress()
	{
		// With no current track, the empty item's "" address is reported.
		saveProgress(getCurrentItem().uri, 0);
	}

	protected void onSkip()
	{
		saveCurrentProgress();
	}

	protected void updatePlaybackState()
	{
		if (playlist != null)
			playlist.status = playbackState;
	}

	protected void logUrl(String url)
	{
		android.util.Log.i("AudioService", "Playing " + url);
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		updatePlaybackState();
		Intent intent = newBroadcast("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED");
		intent.putExtra("com.ElraVia.RobertBarron.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The current item travels as a Parcelable, or as the empty item when no track is set.
		intent.putExtra("com.ElraVia.RobertBarron.extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	void updateNotification(String text)
	{
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from API 26 on. Creating the same channel again is allowed, so this runs
		// on every update.
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(text)
			.setOngoing(true)
			.build());
	}

	String getTrackTitle()
	{
		return getCurrentItem().title;
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(progressUpdater);
		if (controller != null)
		{
			controller.player.release();
			controller = null;
		}
	}

	private void scheduleStop()
	{
		handler.removeCallbacks(stopTask);
		// Example: a pause waits 60000 × 30 = 1800000 ms, and any other state waits 300000 ms.
		// Removing the old task first leaves only one pending stop.
		handler.postDelayed(stopTask, 60000L * (isPaused() ? getInactivityAllowance() : getStopDelay()));
	}

	private Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	int getPlayerType()
	{
		return playerType;
	}

	void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	/**
	 * An active service is in use and does not end by itself.
	 */
	void setActive(boolean active)
	{
		// Going inactive starts a new countdown, timed by whether the service is paused at that
		// moment.
		if (active)
			handler.removeCallbacks(stopTask);
		else
			scheduleStop();
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	boolean hasTrack()
	{
		return playlist != null && playlist.hasItem(currentTrack);
	}

	String getCurrentTitle()
	{
		return (hasTrack() ? getTrackTitle() : getString(R.string.no_track));
	}

	/**
	 * The current track, or AudioItem.empty() when there is none.
	 */
	AudioItem getCurrentItem()
	{
		return (hasTrack() ? playlist.getItem(currentTrack) : AudioItem.empty());
	}

	PlaybackState getState()
	{
		return playbackState;
	}

	boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	boolean isPrepared()
	{
		// Preparing does not count, so position, duration and seek calls wait until onPrepared has
		// run.
		return (isPlaying() || isPaused()) && controller != null;
	}

	boolean isStreaming()
	{
		return isPlaying() && streaming;
	}

	boolean isPlayingLocalFile()
	{
		return isPlaying() && !streaming;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	int getPosition()
	{
		// The position comes from the player in milliseconds, and -1 is returned while nothing is
		// prepared.
		return (isPrepared() ? controller.player.getCurrentPosition() : -1);
	}

	int getDuration()
	{
		return (isPrepared() ? controller.player.getDuration() : 0);
	}
}
