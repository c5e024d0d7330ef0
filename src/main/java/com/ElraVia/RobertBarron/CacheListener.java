/*
 * Callback interface through which a cache reports an item's new state, keyed by the item's name.
 */
package com.ElraVia.RobertBarron;

/**
 * Told of each change of an item's cache state.
 */
public interface CacheListener
{
	void onStatusChanged(String fileName, CacheItem.CacheState status);
}
