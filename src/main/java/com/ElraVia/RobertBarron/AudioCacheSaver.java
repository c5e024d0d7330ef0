/*
 * Saves a cache map for a file name. The map is flattened with AudioCacheMap.writeToParcel, and
 * the parcel's marshalled bytes are written to the named private file, which AudioCacheLoader
 * later reads back. A single broadcast with the file name reports SAVED or ERROR.
 */
package com.ElraVia.RobertBarron;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService hands it to a file in internal storage, then
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		// The map arrives as a Parcelable extra. If it is absent, writeToParcel throws and the
		// save reports ERROR.
		AudioCacheMap cache = intent.getParcelableExtra("com.ElraVia.RobertBarron.extra.AUDIO_CACHE");
		String action = "com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		try
		{
			// The map is written with the same layout that AudioCacheLoader unmarshalls.
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE overwrites an existing file, so each save replaces the whole previous
			// map.
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try
			{
				out.write(parcel.marshall());
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// No partial result is reported. Any I/O or runtime failure turns the broadcast into
			// ERROR.
			action = "com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.ERROR";
		}
		finally
		{
			// The parcel is recycled on every path, before the broadcast is sent.
			parcel.recycle();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
