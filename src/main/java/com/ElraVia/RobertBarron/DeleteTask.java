/*
 * Runs File.delete on a worker thread for the first path given to execute, then hands the boolean
 * result to the callback on the main thread.
 */
package com.ElraVia.RobertBarron;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only paths[0] is used. A missing file or a failed delete both report false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
