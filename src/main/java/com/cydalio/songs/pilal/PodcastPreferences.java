/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM.
 */
package com.cydalio.songs.pilal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	// the stored PlayerType name, STREAM when none is stored
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
