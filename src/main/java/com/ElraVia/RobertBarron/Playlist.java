/*
 * Holds an ordered track list with a current index, repeat and shuffle settings, and data on where
 * the list came from. Three nested types produce it: PlaylistBuilder from fields the caller sets,
 * PlaylistExpander from track arrays and RSS feeds read over the network, and PlaylistFile from
 * its binary form in app storage, which the Playlist(PlaylistFile, Context) constructor copies in.
 * advance and previous move currentIndex according to repeatMode. currentIndex starts at -1,
 * meaning no track has been chosen yet.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of audio items with a current track and play modes. The list screen builds it from the
 * track arrays (PlaylistBuilder) or through the playlist manager, which expands feeds
 * (PlaylistExpander) and keeps the result in a file (PlaylistFile).
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource
	{
		MANUAL
	}

	public enum TrackAdvanceReason
	{
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		COMPLETED
	}

	/** Lists with the same id are the same list, whichever copy holds them. */
	String id;
	String title;
	List<AudioItem> tracks;
	/**
	 * Only stored here; nothing in this class changes it.
	 */
	AudioService.PlaybackState status = AudioService.PlaybackState.Stopped;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	PlaylistSource source = PlaylistSource.MANUAL;
	/** The asset folder of the list's local files. */
	String audioFolder;
	String ownerClassName;
	String ownerName;
	String episodeClass;
	String webRoot;
	String fileRoot;
	String fileName;
	String category;
	/** When the list was built or expanded. */
	long timestamp;
	/**
	 * Starts at -1, and setCurrentIndex accepts any value. Callers therefore read the current
	 * track through getItem or hasItem, which give null or false when the index is out of range.
	 */
	private int currentIndex = -1;

	/**
	 * Private, so instances come only from the builder, the expander or the file constructor.
	 */
	private Playlist()
	{
	}

	Playlist(PlaylistFile file, Context context)
	{
		// repeatMode, shuffleMode, source and status are not copied because the file form does not
		// store them; a reloaded list starts with their defaults.
		id = file.id;
		title = file.title;
		// The file's list object is taken as is, so changes made through either object are seen by
		// the other.
		tracks = file.tracks;
		audioFolder = file.audioFolder;
		ownerClassName = file.ownerClassName;
		ownerName = file.ownerName;
		episodeClass = file.episodeClass;
		webRoot = file.webRoot;
		fileRoot = file.fileRoot;
		fileName = file.fileName;
		category = file.category;
		timestamp = file.timestamp;
	}

	/**
	 * True when an entry of the track arrays is a feed, which the playlist manager expands.
	 */
	static boolean isExpandable(Context context)
	{
		// Compares each entry of the type array with the PODCAST_FEED constant's name, so the
		// resource strings must spell it exactly.
		return Arrays.asList(context.getResources().getStringArray(R.array.Podcast27916_track_types)).contains(AudioItem.AudioItemType.PODCAST_FEED.name());
	}

	int size()
	{
		// A null track list counts as empty, so every index check gives false instead of throwing.
		return (tracks != null ? tracks.size() : 0);
	}

	boolean hasItem(int index)
	{
		return index >= 0 && index < size();
	}

	boolean isValidIndex(int index)
	{
		// Unlike hasItem, this also rejects an index whose slot holds null.
		return hasItem(index) && tracks.get(index) != null;
	}

	AudioItem getItem(int index)
	{
		return (hasItem(index) ? tracks.get(index) : null);
	}

	String getUri(int index)
	{
		AudioItem item = getItem(index);
		// Gives "" rather than null for a missing index, so callers can compare the result without
		// a null check.
		return (item != null ? item.uri : "");
	}

	int indexOf(String uri)
	{
		for (int i = 0; i < size(); i++)
		{
			// A linear scan that returns the first match, so duplicate uris resolve to the lowest
			// index.
			if (tracks.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	boolean isActive(int index)
	{
		// -1 never counts as active, even while currentIndex is also -1.
		return index != -1 && index == currentIndex;
	}

	boolean sameAs(Playlist other)
	{
		// Identity is by id alone, and two lists with null ids never match.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the next track as the repeat mode says and returns its index: a finished track
	 * plays again in ONE_TRACK, the list wraps in ALL_TRACKS, and past the last track it returns -1
	 * and stays.
	 */
	int advance(TrackAdvanceReason reason)
	{
		// For an empty list the result is -1 and currentIndex is left unchanged.
		if (size() == 0)
			return -1;
		// ONE_TRACK repeats only when a track completes; a MANUAL advance still moves on.
		if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && hasItem(currentIndex))
			return currentIndex;
		// Starting from -1 this gives 0, so the first advance starts the list. With size 3 and
		// index 2, OFF or ONE_TRACK returns -1 and keeps 2, while ALL_TRACKS wraps to 0.
		int next = currentIndex + 1;
		if (next >= size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			next = 0;
		}
		currentIndex = next;
		return next;
	}

	/**
	 * Moves to the previous track, to the last one from the first in ALL_TRACKS, and returns its
	 * index.
	 */
	int previous()
	{
		// With size 3: index 2 becomes 1; index 0 becomes 2 under ALL_TRACKS and stays 0
		// otherwise; index -1 goes to 2 under ALL_TRACKS and to 0 otherwise. An empty list returns
		// currentIndex unchanged. shuffleMode plays no part.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0)
			currentIndex = size() - 1;
		else if (size() > 0)
			currentIndex = 0;
		return currentIndex;
	}

	/**
	 * The caller fills the public fields, then build copies them into a new Playlist. The owner
	 * names come from the Context's class at construction.
	 */
	public static class PlaylistBuilder
	{
		public enum ExpanderState
		{
			EXPANDING,
			EXPANDED,
			CANCELLED
		}

		/** The list's id; its folder is the asset folder of local files. */
		public String filePath;
		public ExpanderState expanderState;
		public List<AudioItem> tracks;
		public long timestamp;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String episodeClass;
		private final String ownerClassName;
		private final String ownerName;

		public PlaylistBuilder(Context context)
		{
			ownerClassName = context.getClass().getName();
			ownerName = context.getClass().getSimpleName();
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = filePath;
			// The folder is everything before the last '/', so "music/sub/list" gives "music/sub";
			// a null path or one without '/' gives "".
			playlist.audioFolder = (filePath != null && filePath.contains("/") ? filePath.substring(0, filePath.lastIndexOf('/')) : "");
			// A null track list becomes a new empty list, so a built playlist's tracks is never
			// null.
			playlist.tracks = (tracks != null ? tracks : new ArrayList<AudioItem>());
			playlist.timestamp = timestamp;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.episodeClass = episodeClass;
			playlist.ownerClassName = ownerClassName;
			playlist.ownerName = ownerName;
			return playlist;
		}
	}

	/**
	 * Turns the entries of the track arrays into items: a feed entry becomes one item per episode,
	 * read over HTTP; any other entry becomes one item.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so that a cancel from another thread is seen by the running loops, which check
		 * it between entries and between feed events.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		String webRoot;
		String fileRoot;
		String fileName;
		String category;
		private final String id;
		private final String title;
		/**
		 * Items build up over the expander's lifetime, so a second expand call appends to what the
		 * first one added.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Only sets the flag. A blocking network read already in progress finishes before a loop
		 * notices the cancel.
		 */
		void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] types)
		{
			// An expander cancelled before it starts returns at once and stays CANCELLED.
			if (isCancelled())
				return this;
			state = ExpanderState.RUNNING;
			try
			{
				// The four arrays are read in parallel by index, so titles, descriptions and types
				// must be at least as long as urls. A shorter one throws
				// ArrayIndexOutOfBoundsException, which the catch below takes as a
				// RuntimeException, ending in FAILED.
				for (int i = 0; i < urls.length && !isCancelled(); i++)
				{
					// valueOf throws IllegalArgumentException for an unknown type string, and that
					// also ends the whole expansion as FAILED.
					AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);
					if (type == AudioItem.AudioItemType.PODCAST_FEED)
						readFeed(urls[i]);
					else
					{
						AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
						builder.uri = urls[i];
						builder.title = titles[i];
						builder.description = descriptions[i];
						builder.type = type;
						tracks.add(builder.build());
					}
				}
				// A cancel during the run keeps CANCELLED rather than FINISHED; items already
				// added remain in tracks.
				if (!isCancelled())
					state = ExpanderState.FINISHED;
			}
			catch (IOException | XmlPullParserException | RuntimeException e)
			{
				e.printStackTrace();
				// On an error too, a cancel takes precedence over FAILED.
				if (!isCancelled())
					state = ExpanderState.FAILED;
			}
			return this;
		}

		/**
		 * The expanded list, or null unless expand finished.
		 */
		Playlist toPlaylist()
		{
			// Requires FINISHED, so a cancelled, failed or never-run expander gives null.
			if (state != ExpanderState.FINISHED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			// The expander's own list is handed over, not a copy.
			playlist.tracks = tracks;
			playlist.webRoot = webRoot;
			playlist.fileRoot = fileRoot;
			playlist.fileName = fileName;
			playlist.category = category;
			// The timestamp is the time of this call, not the time the expansion ran.
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		/**
		 * Reads an RSS 2.0 feed: each item with an enclosure becomes a remote item, with the
		 * channel's title as its album.
		 */
		private void readFeed(String url) throws IOException, XmlPullParserException
		{
			// Waits 30 s to connect and 60 s per read. An error status throws here and ends expand
			// as FAILED.
			HttpURLConnection connection = HttpDownloader.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
			InputStream in = new BufferedInputStream(connection.getInputStream());
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing, getName gives local names and getNamespace gives the
				// URI. That lets an iTunes author or duration tag be told apart from a plain RSS
				// tag of the same local name.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take the encoding from the XML declaration.
				parser.setInput(in, null);
				String channelTitle = "";
				String channelAuthor = "";
				AudioItem.AudioItemBuilder item = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
				{
					String name = parser.getName();
					boolean itunes = "http://www.itunes.com/dtds/podcast-1.0.dtd".equals(parser.getNamespace());
					if (event == XmlPullParser.START_TAG)
					{
						// A new item starts with the channel's title and author. Only channel tags
						// that come before the item in the feed are inherited.
						if (name.equals("item") && !itunes)
						{
							item = new AudioItem.AudioItemBuilder();
							item.album = channelTitle;
							item.artist = channelAuthor;
						}
						else if (name.equals("enclosure") && item != null)
							item.uri = parser.getAttributeValue(null, "url");
						else if (name.equals("title") && !itunes)
						{
							// nextText reads through the matching end tag. Outside an item, only
							// the first title is kept as the channel title, so a later title such
							// as an image's is skipped by the length check.
							if (item != null)
								item.title = parser.nextText().trim();
							else if (channelTitle.length() == 0)
								channelTitle = parser.nextText().trim();
						}
						else if (name.equals("description") && item != null)
							item.description = parser.nextText().trim();
						else if (name.equals("pubDate") && item != null)
							item.date = parser.nextText().trim();
						else if (name.equals("duration") && itunes && item != null)
							item.duration = parseDuration(parser.nextText().trim());
						else if (name.equals("author") && itunes)
						{
							if (item != null)
								item.artist = parser.nextText().trim();
							else
								channelAuthor = parser.nextText().trim();
						}
					}
					else if (event == XmlPullParser.END_TAG && name.equals("item") && item != null)
					{
						// Items without an enclosure URL, such as text-only posts, are dropped.
						if (item.uri != null && item.uri.length() > 0)
							tracks.add(item.build());
						item = null;
					}
				}
			}
			finally
			{
				// The stream and the connection are released even when parsing throws or a cancel
				// ends the loop early.
				in.close();
				connection.disconnect();
			}
		}

		/**
		 * "1:02:03", "62:03" and "3723" each give 3,723 seconds.
		 */
		static int parseDuration(String text)
		{
			int seconds = 0;
			// Each colon-separated part multiplies the running total by 60 before adding; a blank
			// or non-numeric part throws NumberFormatException.
			for (String part : text.split(":"))
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			return seconds;
		}
	}

	/**
	 * A playlist as kept in internal storage.
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so that a CANCELLED state set from another thread is seen by a read in
		 * progress.
		 */
		volatile FileState state = FileState.PENDING;
		long timestamp;
		String id;
		String title;
		String audioFolder;
		String ownerClassName;
		String ownerName;
		String episodeClass;
		String webRoot;
		String fileRoot;
		String fileName;
		String category;
		/**
		 * Starts as an empty list, so a new file writes a track count of zero.
		 */
		List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			timestamp = playlist.timestamp;
			id = playlist.id;
			title = playlist.title;
			audioFolder = playlist.audioFolder;
			ownerClassName = playlist.ownerClassName;
			ownerName = playlist.ownerName;
			episodeClass = playlist.episodeClass;
			webRoot = playlist.webRoot;
			fileRoot = playlist.fileRoot;
			fileName = playlist.fileName;
			category = playlist.category;
			// Shares the playlist's list rather than copying it.
			tracks = playlist.tracks;
		}

		boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		void write(DataOutputStream out) throws IOException
		{
			// Layout: the timestamp, ten UTF strings in this fixed order, the track count, then
			// for each track eight strings and its duration. read must follow exactly the same
			// order.
			out.writeLong(timestamp);
			for (String value : new String[] { id, title, audioFolder, ownerClassName, ownerName, episodeClass, webRoot, fileRoot, fileName, category })
				out.writeUTF(value != null ? value : "");
			out.writeInt(tracks.size());
			for (AudioItem item : tracks)
			{
				// item.type must not be null, because its name is written here and read back with
				// valueOf.
				for (String value : new String[] { item.uri, item.title, item.description, item.date, item.album, item.artist, item.year, item.type.name() })
					out.writeUTF(value != null ? value : "");
				out.writeInt(item.duration);
			}
		}

		/**
		 * Reads the named file; throws FileNotFoundException when there is none. A cancel during
		 * the read leaves the file CANCELLED.
		 */
		void read(Context context, String name) throws IOException
		{
			state = FileState.RUNNING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
			try
			{
				timestamp = in.readLong();
				id = in.readUTF();
				title = in.readUTF();
				audioFolder = in.readUTF();
				ownerClassName = in.readUTF();
				ownerName = in.readUTF();
				episodeClass = in.readUTF();
				webRoot = in.readUTF();
				fileRoot = in.readUTF();
				fileName = in.readUTF();
				category = in.readUTF();
				// A new list replaces the old one, so a read never appends to earlier tracks.
				tracks = new ArrayList<AudioItem>();
				for (int count = in.readInt(); count > 0; count--)
				{
					// Checked for each track. A cancel returns with a partial list, and the
					// finally block still closes the stream.
					if (isCancelled())
						return;
					AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
					builder.uri = in.readUTF();
					builder.title = in.readUTF();
					builder.description = in.readUTF();
					builder.date = in.readUTF();
					builder.album = in.readUTF();
					builder.artist = in.readUTF();
					builder.year = in.readUTF();
					builder.type = AudioItem.AudioItemType.valueOf(in.readUTF());
					builder.duration = in.readInt();
					tracks.add(builder.build());
				}
				if (!isCancelled())
					state = FileState.FINISHED;
			}
			catch (IOException e)
			{
				// I/O errors, including EOFException from a truncated file, set FAILED and are
				// rethrown to the caller.
				state = FileState.FAILED;
				throw e;
			}
			finally
			{
				in.close();
			}
		}
	}
}
