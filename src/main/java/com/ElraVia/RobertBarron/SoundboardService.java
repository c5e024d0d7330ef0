package com.ElraVia.RobertBarron;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service used by the soundboard. The progress and URL hooks of {@link AudioService}
 * do nothing here.
 */
public class SoundboardService extends AudioService {
	/**
	 * The action getters hand these strings to AudioService, so incoming intents must carry
	 * exactly these values.
	 */
	public static final String ACTION_PLAY = "com.example.soundapp.soundboard.action.PLAY";
	public static final String ACTION_PAUSE = "com.example.soundapp.soundboard.action.PAUSE";
	public static final String ACTION_STOP = "com.example.soundapp.soundboard.action.STOP";
	public static final String ACTION_SKIP = "com.example.soundapp.soundboard.action.SKIP";
	public static final String ACTION_REWIND = "com.example.soundapp.soundboard.action.REWIND";

	@Override
	final void play(Intent intent) {
		// Restart from the beginning when play is requested while already playing
		if(playbackState == PlaybackState.Playing && controller != null && controller.supports(PlaybackController.Action.SEEK_TO)) {
			controller.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getSkipAction() {
		return ACTION_SKIP;
	}

	@Override
	public final String getRewindAction() {
		return ACTION_REWIND;
	}

	@Override
	final int getStopDelay() {
		return 2;
	}

	@Override
	final int getInactivityAllowance() {
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing, and START_NOT_STICKY is still returned.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_PLAY.equals(action)) {
				play(intent);
			}
			else if(ACTION_PAUSE.equals(action)) {
				pause(true);
			}
			else if(ACTION_SKIP.equals(action)) {
				skip();
			}
			else if(ACTION_STOP.equals(action)) {
				stop();
			}
			else if(ACTION_REWIND.equals(action)) {
				rewind();
			}
			else if("com.example.soundapp.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			}
			else if ("com.example.soundapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if ("com.example.soundapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// Use START_NOT_STICKY to keep the service from restarting
		// if it's killed.
		return START_NOT_STICKY;
	}

	@Override
	protected final void saveProgress(String uri, long position) {
		// Nothing to do for the soundboard.
	}

	@Override
	protected final void saveCurrentProgress() {
		// Nothing to do for the soundboard.
	}

	@Override
	protected final void clearSavedProgress() {
		// Nothing to do for the soundboard.
	}

	@Override
	protected final void onSkip() {
		// Nothing to do for the soundboard.
	}

	@Override
	protected final void updatePlaybackState() {
		// Nothing to do for the soundboard.
	}

	@Override
	protected final void logUrl(String url) {
		// Nothing to do for the soundboard.
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing and the notification shows the title with the playing label
		// before the player starts.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	final void tryToGetAudioFocus() {
		// Focus is requested only when it is not already held and a manager exists. A refused
		// request leaves focusState unchanged.
		if(focusState != AudioFocus.Focused && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = AudioFocus.Focused;
		}
	}
}
