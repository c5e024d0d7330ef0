/*
 * Wraps a MediaPlayer together with a seekable flag fixed at construction. Seek requests on a
 * source that cannot seek are dropped here and never reach the player.
 */
package com.ElraVia.RobertBarron;

import android.media.MediaPlayer;

/**
 * The media player of the track that AudioService plays, with the actions that its source allows:
 * a live stream cannot seek.
 */
final class PlaybackController
{
	enum Action
	{
		SEEK_TO
	}

	final MediaPlayer player;
	private final boolean seekable;

	PlaybackController(MediaPlayer player, boolean seekable)
	{
		this.player = player;
		this.seekable = seekable;
	}

	boolean supports(Action action)
	{
		return seekable;
	}

	void seekTo(int position)
	{
		// When the source cannot seek, the request is ignored silently and the caller gets no
		// signal.
		if (supports(Action.SEEK_TO))
			player.seekTo(position);
	}
}
