/*
 * Holds the two playback choices as constants with no fields or behaviour.
 */
package com.cydalio.songs.pilal;

/**
 * How remote tracks are played: STREAM plays them from their URL, DOWNLOAD fetches them into the
 * cache first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
