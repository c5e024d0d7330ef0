/*
 * Holds one cached item's record as plain mutable fields that start empty: state NONE, no file,
 * not downloaded and no known position.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;

/**
 * The cache's record of one item: its state, its file and its last play position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR;

		public String getDisplayText(Context context)
		{
			// Labels are looked up by ordinal, so R.array.cache_states must hold one entry per
			// constant, in this order; adding or moving a constant without changing the array
			// shifts the labels or throws out of bounds.
			return context.getResources().getStringArray(R.array.cache_states)[ordinal()];
		}
	}

	CacheState state = CacheState.NONE;
	boolean downloaded;
	String path = "";
	/** In milliseconds; -1 when none is known. */
	int position = -1;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
