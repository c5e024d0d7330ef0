/*
 * Parses the comma-separated body of a Shoutcast status page into listener counts, status, bitrate
 * and song title. parse gives a new object, or null for a page it cannot read. none() returns one
 * shared empty object that stands for "no data" and is told apart by reference.
 */
package com.ElraVia.RobertBarron;

/**
 * A Shoutcast server's state, as its 7.html page gives it.
 */
final class ShoutcastMetadata
{
	/**
	 * A shared instance with zero counts and an empty title. Because callers test for it with ==,
	 * its fields must stay unchanged.
	 */
	private static final ShoutcastMetadata NONE = new ShoutcastMetadata();

	int currentListeners;
	/** 1 while the stream is up, 0 while it is down. */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	/**
	 * The "no stream metadata" value, compared by identity.
	 */
	static ShoutcastMetadata none()
	{
		return NONE;
	}

	/**
	 * Reads the page's body, "current,status,peak,max,unique,bitrate,song title"; null when the
	 * page is not of that form.
	 */
	static ShoutcastMetadata parse(String html)
	{
		// Both tags are searched in a lower-cased copy, so <BODY> also matches.
		int start = html.toLowerCase().indexOf("<body>");
		int end = html.toLowerCase().indexOf("</body>");
		// A missing tag, or an end tag placed before the start tag, means the page is not a status
		// page.
		if (start == -1 || end < start)
			return null;
		// start + 6 skips past "<body>". The limit of 7 keeps commas in the song title, so
		// "3,1,10,50,8,128,Artist, Song" gives the title "Artist, Song".
		String[] fields = html.substring(start + 6, end).split(",", 7);
		// Fewer than seven fields gives null.
		if (fields.length != 7)
			return null;
		try
		{
			ShoutcastMetadata metadata = new ShoutcastMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6].trim();
			return metadata;
		}
		catch (NumberFormatException e)
		{
			// Any non-numeric count fails the whole parse, so no partly filled object is returned.
			return null;
		}
	}

	String getSongTitle()
	{
		return songTitle;
	}
}
