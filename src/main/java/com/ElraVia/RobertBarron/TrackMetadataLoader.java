/*
 * Subclasses choose where the audio comes from by setting the retriever's source; load then reads
 * three tags from it. A result with all three tags null becomes null, so the listener can tell a
 * file without tags from a failure.
 */
package com.ElraVia.RobertBarron;

import android.media.MediaMetadataRetriever;

/**
 * Reads an audio file's tags: its artist, album and year. The listener is told them, null when
 * the file has none; a file that cannot be read runs onFailure.
 */
abstract class TrackMetadataLoader<Source> extends MetadataLoader<Source, TrackMetadata>
{
	private final TrackMetadataListener listener;
	private final Runnable onFailure;

	TrackMetadataLoader(TrackMetadataListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}

	/**
	 * Called once per load on a fresh retriever. If it throws, that load fails.
	 */
	protected abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

	@Override
	protected TrackMetadata load(Source source) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, source);
			TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return (metadata.artist == null && metadata.album == null && metadata.year == null ? null : metadata);
		}
		finally
		{
			// Released in finally, even when setDataSource or a read throws, since each load
			// creates its own retriever.
			retriever.release();
		}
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
