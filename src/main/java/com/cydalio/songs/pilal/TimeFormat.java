/*
 * Formats a duration in seconds as clock text.
 */
package com.cydalio.songs.pilal;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/** "m:ss" for seconds, "h:mm:ss" from one hour on. */
	public static String format(int seconds) {
		// 3725 gives hours 1, minutes 2, seconds 5, so "1:02:05"; 125 gives "2:05".
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
