/*
 * An immutable playlist entry built only through AudioItemBuilder, whose fields all default to ""
 * and REMOTE_FILE. The type decides how AudioService opens the item, and whether the item can be
 * cached or still needs expanding. Items cross process and intent boundaries as Parcelables, with
 * the type written by name.
 */
package com.ElraVia.RobertBarron;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an episode, a file, a live stream or a feed still to expand.
 */
public class AudioItem implements Parcelable
{
	public enum AudioItemType
	{
		/** A file in the app's assets, under the playlist's audio folder. */
		LOCAL_FILE,
		/** A file:///android_asset/ address. */
		ASSET,
		REMOTE_FILE,
		LIVE_STREAM,
		/** An RSS feed that the playlist manager expands into its episodes. */
		PODCAST_FEED;

		public boolean isLive()
		{
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Built from a default builder, so every string is "", the type is REMOTE_FILE and the
	 * duration is 0.
	 */
	private static final AudioItem EMPTY = new AudioItemBuilder().build();

	public final String uri;
	public final String title;
	public final String description;
	/** The release date, as the feed gives it. */
	public final String date;
	public final String album;
	public final String artist;
	public final String year;
	public final AudioItemType type;
	/** In seconds; 0 when not known. */
	public final int duration;

	AudioItem(AudioItemBuilder builder)
	{
		uri = builder.uri;
		title = builder.title;
		description = builder.description;
		date = builder.date;
		album = builder.album;
		artist = builder.artist;
		year = builder.year;
		type = builder.type;
		duration = builder.duration;
	}

	static AudioItem empty()
	{
		return EMPTY;
	}

	boolean isLocalFile()
	{
		return type == AudioItemType.LOCAL_FILE;
	}

	boolean isAsset()
	{
		return type == AudioItemType.ASSET;
	}

	boolean isRemote()
	{
		// Live streams count as remote, but isCacheable below excludes them.
		return type == AudioItemType.REMOTE_FILE || type == AudioItemType.LIVE_STREAM;
	}

	/**
	 * A feed entry not yet expanded into playable items.
	 */
	boolean isPending()
	{
		return type == AudioItemType.PODCAST_FEED;
	}

	boolean isCacheable()
	{
		// Only plain remote files are downloaded. Live streams, feeds and on-device files never
		// are.
		return type == AudioItemType.REMOTE_FILE;
	}

	/**
	 * True for items that are on the device already and need no download.
	 */
	boolean isDownloaded()
	{
		return isLocalFile() || isAsset();
	}

	/**
	 * Two items are the same track when both exist and their addresses match.
	 */
	static boolean sameTrack(AudioItem a, AudioItem b)
	{
		// A null item or a null address never matches. Two items with equal addresses match even
		// when their other fields differ.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match createFromParcel field for field, or every later field is
		// read wrongly.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The type is written by name, so reading it back with valueOf does not depend on the
		// constants' order.
		out.writeString(type.name());
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItemBuilder builder = new AudioItemBuilder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.date = in.readString();
			builder.album = in.readString();
			builder.artist = in.readString();
			builder.year = in.readString();
			// An unknown type name makes valueOf throw an IllegalArgumentException.
			builder.type = AudioItemType.valueOf(in.readString());
			builder.duration = in.readInt();
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static class AudioItemBuilder
	{
		/**
		 * Strings default to "", so an item built without setting them never holds null unless a
		 * caller assigns null.
		 */
		public String uri = "";
		public String title = "";
		public String description = "";
		public String date = "";
		public String album = "";
		public String artist = "";
		public String year = "";
		public AudioItemType type = AudioItemType.REMOTE_FILE;
		public int duration;

		public AudioItem build()
		{
			return new AudioItem(this);
		}
	}
}
