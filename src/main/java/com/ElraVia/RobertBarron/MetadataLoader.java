package com.ElraVia.RobertBarron;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads an item's metadata off the main thread, then reports it, or its failure, on the main
 * thread.
 */
abstract class MetadataLoader<Source, Result> extends AsyncTask<Source, Void, Result>
{
	private volatile boolean failed;

	protected abstract Result load(Source source) throws Exception;

	protected abstract void onLoaded(Result result);

	protected abstract void onFailed();

	@SafeVarargs
	@Override
	protected final Result doInBackground(Source... sources)
	{
		try
		{
			return load(sources[0]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			failed = true;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result)
	{
		if (failed)
			onFailed();
		else
			onLoaded(result);
	}

	/**
	 * The artist, album and year that the retriever's source gives, or null when it gives none.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) throws IOException
	{
		try
		{
			TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return (metadata.artist == null && metadata.album == null && metadata.year == null ? null : metadata);
		}
		finally
		{
			retriever.release();
		}
	}
}
