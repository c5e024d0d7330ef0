/*
 * Keeps the per-address cache state in an ordered map and creates entries lazily. The setters add
 * an entry on first use, while the getters fall back to CacheItem.empty() and add nothing.
 * setStatus alone tells the listener of changes. Paths come from the stored path or from a name
 * derived from the address, and the whole map is flattened into a Parcel as a count followed by
 * fixed-order records.
 */
package com.ElraVia.RobertBarron;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache in memory: one CacheItem per item address. It travels as a Parcelable to
 * AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheManager, Parcelable
{
	/**
	 * EMPTY is a shared instance that AudioService uses to derive file paths.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so writeToParcel writes items in the order they were
	 * first touched, and a load restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * The single place where entries are created, so every setter, and the parcel reader, either
	 * updates the existing item or adds one.
	 */
	private CacheItem getOrAdd(String fileName)
	{
		CacheItem item = items.get(fileName);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fileName)
	{
		CacheItem item = items.get(fileName);
		// A missing address yields CacheItem.empty() without storing it, so the getters never grow
		// the map and contains stays false.
		return (item != null ? item : CacheItem.empty());
	}

	/**
	 * Item files live on external storage, in the app's own cache folder.
	 */
	@Override
	public String getCacheDirectory()
	{
		// The folder is built from the package of this class, for example
		// "Android/data/com.ElraVia.RobertBarron/cache/audio" under external storage.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setPosition(String fileName, int position)
	{
		getOrAdd(fileName).position = position;
	}

	@Override
	public void setItemStatusAt(String fileName, int position, CacheItem.CacheState status)
	{
		setPosition(fileName, position);
		setStatus(fileName, status);
	}

	/**
	 * The listener hears only of real changes.
	 */
	@Override
	public void setStatus(String fileName, CacheItem.CacheState status)
	{
		CacheItem item = getOrAdd(fileName);
		// Compared by identity, which suits enum constants. Setting the same status twice notifies
		// only once.
		if (item.state != status)
		{
			item.state = status;
			if (listener != null)
				listener.onStatusChanged(fileName, status);
		}
	}

	@Override
	public void setPath(String fileName, String path)
	{
		getOrAdd(fileName).path = path;
	}

	@Override
	public void setDownloaded(String fileName, boolean downloaded)
	{
		getOrAdd(fileName).downloaded = downloaded;
	}

	@Override
	public boolean contains(String fileName)
	{
		return items.containsKey(fileName);
	}

	@Override
	public boolean isCached(String fileName)
	{
		return getItem(fileName).downloaded;
	}

	@Override
	public int getProgress(String fileName)
	{
		return getItem(fileName).position;
	}

	@Override
	public CacheItem.CacheState getStatus(String fileName)
	{
		return getItem(fileName).state;
	}

	/**
	 * The path set for the item, else the path that its download gets.
	 */
	@Override
	public String getFilePath(String fileName)
	{
		String path = getItem(fileName).path;
		// Both null and "" count as unset. An item with no path falls back to getTempPath, which
		// is the cache folder plus getFileName.
		return (path != null && path.length() > 0 ? path : getTempPath(fileName));
	}

	/**
	 * A file name of the address's own, made unique by the address's hash: "a/b/ep1.mp3" gives
	 * "&lt;hash&gt;_ep1.mp3".
	 */
	@Override
	public String getFileName(String fileName)
	{
		String name = Uri.parse(fileName).getLastPathSegment();
		// hashCode can be negative, and toHexString prints it in two's complement, so -1 gives
		// "ffffffff". Characters outside letters, digits, '.', '_' and '-' become '_', so "ep
		// 1.mp3" gives "<hash>_ep_1.mp3". An address with no last segment gives "<hash>_".
		return Integer.toHexString(fileName.hashCode()) + "_" + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
	}

	@Override
	public String getTempPath(String fileName)
	{
		return new File(getCacheDirectory(), getFileName(fileName)).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The record layout is count, then for each item its key, state name, downloaded as 1 or
		// 0, path and position. createFromParcel reads in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.position);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// The count read first bounds the loop, and a count of 0 or below yields an empty map.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = map.getOrAdd(in.readString());
				// valueOf throws on a name no CacheState has, and AudioCacheLoader catches that as
				// a RuntimeException.
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = (in.readInt() != 0);
				item.path = in.readString();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
