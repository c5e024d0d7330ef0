/*
 * Template for a one-shot background load. Subclasses supply load, onLoaded and onFailed.
 * doInBackground runs load on a worker thread and records any exception in failed. onPostExecute
 * then calls exactly one of the two callbacks on the main thread.
 */
package com.ElraVia.RobertBarron;

import android.os.AsyncTask;

/**
 * Loads an item's metadata off the main thread, then reports it, or its failure, on the main
 * thread.
 */
abstract class MetadataLoader<Source, Result> extends AsyncTask<Source, Void, Result>
{
	/**
	 * volatile because it is written on the worker thread and read in onPostExecute on the main
	 * thread.
	 */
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
		// After a failure onLoaded is never called; a null from a successful load is still passed
		// to onLoaded.
		if (failed)
			onFailed();
		else
			onLoaded(result);
	}
}
