/*
 * Reads the tags of a bundled track: doInBackground points a MediaMetadataRetriever at the
 * descriptor's part of the asset file and builds an AudioItem with readTags, and onPostExecute
 * passes that item, or null when reading failed, to the listener.
 */
package com.cydalio.songs.pilal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) track. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

	private final TrackInfoTask.Listener listener;

	public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only files[0] is read; the start offset and length pick the track out of the asset
			// file it sits in.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs after both success and failure; an IOException from close is dropped, since the
			// result is already decided.
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				// nothing left to do with the file
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		listener.onTrackInfo(result);
	}
}
