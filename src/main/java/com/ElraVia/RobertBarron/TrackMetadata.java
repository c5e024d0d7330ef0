/*
 * A plain holder. Any of the three fields may be null, since a file may lack that tag.
 */
package com.ElraVia.RobertBarron;

/**
 * What an audio file's tags say of it.
 */
final class TrackMetadata
{
	String artist;
	String album;
	String year;
}
