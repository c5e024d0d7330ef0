/*
 * Static helpers that turn durations and byte counts into display strings and into progress-bar
 * units.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times and byte counts for display.
 */
final class FormatUtils
{
	private FormatUtils()
	{
	}

	/**
	 * 65,000 ms gives "1:05", 3,723,000 ms "1:02:03".
	 */
	static String formatMillis(int millis)
	{
		// Integer division drops the sub-second part, so 65,999 ms also shows as "1:05".
		return formatSeconds(millis / 1000);
	}

	static String formatSeconds(int seconds)
	{
		int hours = seconds / 3600;
		// Minutes are wrapped at 60 for the hour form. For example, 3,723 s gives hours 1, minutes
		// 62 % 60 = 2 and seconds 3.
		int minutes = (seconds / 60) % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		// Under an hour there is no hour field, so the longest value shown is "59:59".
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	static String formatProgress(Context context, long bytes, long totalBytes, String format)
	{
		// format must hold two %s slots, which take the formatted done size and then the total
		// size.
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	static String formatSize(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Byte counts in kilobytes, so that a ProgressBar's int range holds them.
	 */
	static int toProgressUnits(long bytes)
	{
		// One unit is 1,024 bytes, so 5,000,000 bytes gives 4,882. An int holds counts up to about
		// 2 TiB.
		return (int)(bytes / 1024);
	}
}
