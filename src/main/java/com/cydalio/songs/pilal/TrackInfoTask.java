/*
 * Reads tags through MediaMetadataRetriever for subclasses that fetch track info, and declares the
 * listener they report an AudioItem to.
 */
package com.cydalio.songs.pilal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the info dialog. Results reach their listener
 * on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Listener {
		// result is null when the track's tags could not be read
		void onTrackInfo(AudioItem result);
	}

	// reads title, artist, album and year from a retriever whose data source is set
	static AudioItem readTags(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the source lacks, so any of these fields may be
		// null.
		AudioItem item = new AudioItem();
		item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return item;
	}
}
