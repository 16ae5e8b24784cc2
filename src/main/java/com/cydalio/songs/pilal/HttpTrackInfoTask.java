/*
 * Opens a remote audio URL with MediaMetadataRetriever, turns its tags into an AudioItem through
 * readTags, and passes that item to the listener in onPostExecute. Only the first URL is used, and
 * the retriever is released on every path.
 */
package com.cydalio.songs.pilal;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String, AudioItem> {

	private final TrackInfoTask.Listener listener;

	public HttpTrackInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The setDataSource overload with a header map is the one for network URLs; the map is
			// empty, so no extra headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// release() declares IOException from API 29 on; nothing to do here
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		// Forwards null on failure too, so the listener must accept it.
		listener.onTrackInfo(result);
	}
}
