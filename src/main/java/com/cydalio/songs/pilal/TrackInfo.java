/*
 * Holds the numbers and title parsed from a stream's status page.
 */
package com.cydalio.songs.pilal;

/**
 * Statistics of a stream server, as StreamTrackInfoTask reads them from its status page.
 */
public class TrackInfo {

	/**
	 * All fields are zero and description is null; every empty() caller shares this object, so it
	 * must not be modified.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	/**
	 * Holds the status page's stream-status field.
	 */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String description;

	// the song or server title; "" when there is none
	public String getDescription() {
		return description != null ? description : "";
	}

	// the one instance that stands for "no info"
	public static TrackInfo empty() {
		return EMPTY;
	}
}
