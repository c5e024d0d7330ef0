package com.ElraVia.RobertBarron;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class RemoteMetadataLoader extends MetadataLoader<String, TrackMetadata>
{
	private final TrackMetadataListener listener;
	private final Runnable onFailure;

	RemoteMetadataLoader(TrackMetadataListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackMetadata load(String uri) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(uri, new HashMap<String, String>());
		return read(retriever);
	}

	@Override
	protected void onLoaded(TrackMetadata metadata)
	{
		listener.onInfoLoaded(metadata);
	}

	@Override
	protected void onFailed()
	{
		onFailure.run();
	}
}
