/*
 * Points the base TrackMetadataLoader's retriever at a remote URI; the rest of the load comes from
 * that base class.
 */
package com.ElraVia.RobertBarron;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class RemoteMetadataLoader extends TrackMetadataLoader<String>
{
	RemoteMetadataLoader(TrackMetadataListener listener, Runnable onFailure)
	{
		super(listener, onFailure);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, String uri)
	{
		// The empty map sends no extra request headers.
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
