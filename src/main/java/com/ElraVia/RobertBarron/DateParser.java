/*
 * Normalises a date string, then tries each pattern in FORMATS in turn and returns the first
 * strict match.
 */
package com.ElraVia.RobertBarron;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and audio files give: RFC 822 (a feed's pubDate), ISO 8601, or a
 * year alone.
 */
final class DateParser
{
	/**
	 * Order matters, because parse(String) may stop before the end of the text: each pattern comes
	 * before any shorter pattern that would match its prefix, so "yyyy" is tried last.
	 */
	private static final String[] FORMATS = {
		"d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd", "yyyy"
	};

	private DateParser()
	{
	}

	/**
	 * Returns null for a null text or one of no known form.
	 */
	static Date parse(String text)
	{
		// Besides the weekday, the normalising steps rewrite an offset such as "+05:30" as "+0530"
		// and a final "Z" as "+0000", which are the offset forms the Z pattern letter reads.
		if (text != null)
		{
			// The day's name is left out: feeds often give the wrong one.
			String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceAll("Z$", "+0000");
			for (String format : FORMATS)
			{
				try
				{
					// A new formatter is made on each try because SimpleDateFormat is not
					// thread-safe; Locale.US keeps month names in English.
					SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
					parser.setLenient(false);
					return parser.parse(trimmed);
				}
				catch (ParseException e)
				{
					// Try the next form
				}
			}
		}
		return null;
	}
}
