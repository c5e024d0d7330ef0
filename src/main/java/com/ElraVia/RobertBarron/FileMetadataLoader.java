/*
 * Gives the base TrackMetadataLoader an AssetFileDescriptor as its data source; the loading and
 * reporting themselves come from that base class.
 */
package com.ElraVia.RobertBarron;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets.
 */
final class FileMetadataLoader extends TrackMetadataLoader<AssetFileDescriptor>
{
	FileMetadataLoader(TrackMetadataListener listener, Runnable onFailure)
	{
		super(listener, onFailure);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor)
	{
		// The offset and length are passed because an asset descriptor marks a region inside a
		// larger packaged file, not a whole file of its own.
		retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	}
}
