/*
 * ShowTrackMetadata implements it for one item at a time.
 */
package com.ElraVia.RobertBarron;

/**
 * Told a file's metadata once it is read; null when the file has none.
 */
interface TrackMetadataListener
{
	void onInfoLoaded(TrackMetadata metadata);
}
