/*
 * A plain enum of in-progress, finished, cancelled and error states for loading, expanding and
 * saving.
 */
package com.ElraVia.RobertBarron;

/**
 * The state of the playlist manager's last request.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING
}
