/*
 * Loads the cache map for a file name and answers by broadcast. read gathers the file's raw bytes,
 * unmarshalls them into a Parcel and rebuilds the map with AudioCacheMap.CREATOR, which reads the
 * layout that AudioCacheSaver writes. The outcome always goes out as a single broadcast that
 * carries the file name, whether it is LOADED or ERROR.
 */
package com.ElraVia.RobertBarron;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map that AudioCacheSaver wrote and broadcasts it with LOADED; a file not yet
 * written loads as an empty cache. A file that cannot be read broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The same file name is echoed in the reply, so a receiver can match the reply to its
		// request.
		String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		Intent broadcast = new Intent("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.LOADED");
		try
		{
			// The action is switched to ERROR on failure, which keeps the one intent. An ERROR
			// broadcast carries no cache extra.
			broadcast.putExtra("com.ElraVia.RobertBarron.extra.AUDIO_CACHE", read(fileName));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// RuntimeException is caught as well, because a corrupt file can make the parcel reads
			// or CacheState.valueOf throw.
			broadcast.setAction("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}

	private AudioCacheMap read(String fileName) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			FileInputStream in = openFileInput(fileName);
			try
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, count);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file is treated as an empty cache, not as an error, so the first load on a
			// device succeeds.
			return new AudioCacheMap();
		}
		Parcel parcel = Parcel.obtain();
		try
		{
			// unmarshall leaves the read position at the end of the data. It has to be rewound to
			// 0 before createFromParcel reads, or the map would read nothing valid.
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		}
		finally
		{
			// The parcel goes back to the pool even when parsing throws.
			parcel.recycle();
		}
	}
}
