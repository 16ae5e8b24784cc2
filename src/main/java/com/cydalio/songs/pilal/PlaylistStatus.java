/*
 * States of loading, saving and expanding the playlist file; because they are stored by name,
 * renaming one orphans stored values.
 */
package com.cydalio.songs.pilal;

/**
 * What Audio540269_PlaylistManager last did with the playlist file; kept in its shared
 * preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
