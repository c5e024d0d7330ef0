/*
 * Connects AudioService to the system's audio focus. requestFocus asks for permanent focus on a
 * stream and reports whether it was granted. Focus loss writes the service's focusState and pauses
 * it.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for audio focus for AudioService and pauses it when another app takes the focus.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service)
	{
		this.service = service;
		audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(int streamType)
	{
		// Only a granted request counts. A delayed or failed request returns false, and the
		// service then stays NoFocus.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus()
	{
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Only a full or transient loss is handled. Other changes, such as ducking or regaining
		// focus, leave playback as it is, and regaining focus resumes nothing here.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
		{
			// Resetting focusState makes the next startPlayer ask for focus again, since
			// tryToGetAudioFocus skips the request while the state is Focused.
			service.focusState = AudioService.AudioFocus.NoFocus;
			service.pauseIfPlaying();
		}
	}
}
