/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, its asset
 * folder and the sound type from the extras, then picks the public folder for that type. It copies
 * the audio bytes there and sets the copy as the default sound of that type. The result goes out
 * as a single broadcast, whose action is switched to the error action if any step throws.
 */
package com.ElraVia.RobertBarron;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio to the shared folder of its sound type and makes it the default
 * ringtone, notification or alarm sound; broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.ElraVia.RobertBarron.SetRingtoneService.AUDIO_ITEM");
		String audioFolder = intent.getStringExtra("com.ElraVia.RobertBarron.SetRingtoneService.AUDIO_FOLDER");
		// Defaults to ringtone when the extra is missing; any type other than alarm or
		// notification also goes to the ringtones folder.
		int type = intent.getIntExtra("com.ElraVia.RobertBarron.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String folder = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		Intent broadcast = new Intent("com.ElraVia.RobertBarron.SetRingtoneService.RINGTONE_SET");
		try
		{
			// The copy is named with AudioCacheMap's file name for the item's uri. A missing item
			// extra makes item null, so the NullPointerException here ends in the error broadcast
			// too.
			File target = new File(Environment.getExternalStoragePublicDirectory(folder), AudioCacheMap.EMPTY.getFileName(item.uri));
			// The result of mkdirs is not checked; a folder that could not be made shows up as a
			// FileNotFoundException from the FileOutputStream.
			target.getParentFile().mkdirs();
			// There are three sources: a local file opens from the asset folder joined to its uri,
			// an asset uri opens after its asset prefix is stripped, and anything else opens from
			// the cached file's path.
			InputStream in = (item.isLocalFile() ? getAssets().open(audioFolder + "/" + item.uri)
				: item.isAsset() ? getAssets().open(item.uri.replace("file:///android_asset/", ""))
				: new FileInputStream(AudioCacheMap.EMPTY.getFilePath(item.uri)));
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[16384];
				for (int count; (count = in.read(buffer)) != -1; )
					out.write(buffer, 0, count);
			}
			finally
			{
				in.close();
				out.close();
			}
			// Reached only after a complete copy. Without the WRITE_SETTINGS permission this
			// throws a SecurityException, which the catch below takes as a RuntimeException.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			broadcast.setAction("com.ElraVia.RobertBarron.SetRingtoneService.ERROR");
		}
		// The category is added after the action is settled, so both outcomes carry it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
