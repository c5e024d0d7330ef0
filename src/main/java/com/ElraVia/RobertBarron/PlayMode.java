/*
 * A plain enum with no fields; callers branch on the constant.
 */
package com.ElraVia.RobertBarron;

/**
 * How Play treats an episode that is not downloaded: stream it, or download it and then play it.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}
