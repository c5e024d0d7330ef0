/*
 * Contract for a cache that keeps, for each item, a state, a file path, a downloaded flag and a
 * play position, all keyed by the same fileName string, and that reports state changes to a
 * listener. The getters and setters here only name that data; how paths and names are derived is
 * left to the implementation.
 */
package com.ElraVia.RobertBarron;

/**
 * The audio cache: the state, file and play position of each item, by the item's address.
 */
public interface CacheManager
{
	CacheItem getItem(String fileName);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setPosition(String fileName, int position);

	void setItemStatusAt(String fileName, int position, CacheItem.CacheState status);

	void setStatus(String fileName, CacheItem.CacheState status);

	void setPath(String fileName, String path);

	void setDownloaded(String fileName, boolean downloaded);

	boolean contains(String fileName);

	/** True when the item's file is downloaded. */
	boolean isCached(String fileName);

	/** The saved play position in milliseconds, or -1. */
	int getProgress(String fileName);

	CacheItem.CacheState getStatus(String fileName);

	String getFilePath(String fileName);

	String getFileName(String fileName);

	String getTempPath(String fileName);
}
