package com.ElraVia.RobertBarron;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets.
 */
final class FileMetadataLoader extends MetadataLoader<AssetFileDescriptor, TrackMetadata>
{
	private final TrackMetadataListener listener;
	private final Runnable onFailure;

	FileMetadataLoader(TrackMetadataListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackMetadata load(AssetFileDescriptor descriptor) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
