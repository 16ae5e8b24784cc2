/*
 * Runs on IntentService's single worker thread, one request at a time. onHandleIntent reads the
 * track, its asset folder and the sound kind, then has copyTrack (through openTrack) write the
 * file and addToMediaStore register it. It then makes the resulting content URI the default for
 * that kind. Any IOException, or a null insert, turns into ACTION_ERROR carrying EXTRA_MESSAGE;
 * success sends ACTION_RINGTONE_SET carrying EXTRA_RINGTONE_TYPE and EXTRA_RINGTONE_URI.
 */
package com.cydalio.songs.pilal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * folder of that kind on external storage, adds the copy to MediaStore flagged for the kind and
 * sets it as RingtoneManager's default. The result goes out as a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * EXTRA_RINGTONE_TYPE is used twice: in the request and again in the success broadcast.
	 */
	static final String EXTRA_AUDIO_ITEM = "com.cydalio.songs.pilal.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.cydalio.songs.pilal.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.cydalio.songs.pilal.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = "com.cydalio.songs.pilal.SetRingtoneService.RINGTONE_URI";
	static final String EXTRA_MESSAGE = "com.cydalio.songs.pilal.SetRingtoneService.MESSAGE";
	static final String ACTION_RINGTONE_SET = "com.cydalio.songs.pilal.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.cydalio.songs.pilal.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A request without a type is treated as TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		try {
			File file = copyTrack(item, folder, type);
			Uri uri = addToMediaStore(file, item, type);

			// The copy stays on disk, but no default is changed.
			if (uri == null) {
				sendError("MediaStore did not take " + file.getPath());
				return;
			}

			// The default points at the MediaStore row's URI, not the file path, so this has to
			// follow the insert.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent result = new Intent(ACTION_RINGTONE_SET);
			// An intent matches a filter only if every category on it is listed there, so
			// receivers' filters must include CATEGORY_DEFAULT.
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
			result.putExtra(EXTRA_RINGTONE_URI, uri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		} catch (IOException e) {
			// Reached when opening, copying or the HTTP status check fails.
			sendError("Unable to copy " + item.url + ": " + e.getMessage());
		}
	}

	private void sendError(String message) {
		Intent result = new Intent(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// copies the track into the public folder of its kind; a partial copy is removed
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
		// The result is ignored; if the folder can't be made, FileOutputStream throws and the
		// request ends in ACTION_ERROR.
		dir.mkdirs();

		String key = AudioItem.cacheKey(item.url);
		// The file is named after the cache key's last path part: for key "a/b/c.mp3" it is
		// "c.mp3", and a key with no '/' is used whole (lastIndexOf gives -1, so substring starts
		// at 0).
		File file = new File(dir, key.substring(key.lastIndexOf('/') + 1));

		// Opened outside the try, so a failed open leaves no file to delete and no stream to
		// close.
		InputStream in = openTrack(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Also runs if FileOutputStream itself fails; removes any partly written copy before
			// the error reaches onHandleIntent.
			file.delete();
			throw e;
		} finally {
			in.close();
		}

		return file;
	}

	// an asset of the playlist's folder, else the cached copy, else the remote file
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For folder "songs" and url "x.mp3" this opens asset "songs/x.mp3"; a null or empty
			// folder opens the url as the asset path.
			String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
			return getAssets().open(path);
		}

		AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
		// If the cache lists the track but its file is gone, this falls through to the download.
		if (cache != null && cache.isCached(item.url)) {
			File cached = new File(cache.getPath(item.url));
			if (cached.exists()) {
				return new FileInputStream(cached);
			}
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		int code = connection.getResponseCode();
		// A non-200 reply, e.g. 404, becomes IOException("HTTP 404").
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code);
		}
		return connection.getInputStream();
	}

	// adds the copy to MediaStore, replacing an earlier row for the same file
	private Uri addToMediaStore(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the flag for the requested kind is true, and IS_MUSIC is false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Deleting earlier rows with the same DATA path keeps a single row per file when the same
		// track is set again.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return getContentResolver().insert(contentUri, values);
	}

	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;

			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;

			default:
				// TYPE_RINGTONE and any other value both land in the ringtones folder.
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
