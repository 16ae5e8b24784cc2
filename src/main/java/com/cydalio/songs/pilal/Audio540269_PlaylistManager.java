/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one after another on its worker
 * thread, while CANCEL is acted on at once in onStartCommand on the main thread. Each step reports
 * its progress through setStatus, which also writes the status name to private shared preferences,
 * so the static helpers can read it from any context. A successful load or expand stores its
 * result in the static currentPlaylist, which is what EXPAND and SAVE then work on. Results go out
 * as local broadcasts, and failures go out through broadcastError.
 */
package com.cydalio.songs.pilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cydalio.songs.pilal.Playlist.PlaylistExpander;
import com.cydalio.songs.pilal.Playlist.PlaylistExpander.ExpanderState;
import com.cydalio.songs.pilal.Playlist.PlaylistLoader;
import com.cydalio.songs.pilal.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a {@link Playlist}: loading (includes parsing), expanding (and saving after expanding)
 * and saving. The current status is kept as a {@link PlaylistStatus} in the shared preferences.
 * 
 * Status updates are broadcast via a {@link LocalBroadcastManager}:
 * 
 * broadcast.PLAYLIST_LOADED:
 * Extra -- extra.PLAYLIST_ID: The id of this playlist.
 * Extra -- extra.FILENAME
 * broadcast.PLAYLIST_NOT_LOADED: no playlist ID
 * Extra -- extra.FILENAME
 * Extra -- extra.STATUS: the status (constant name), see {@link PlaylistStatus}
 * broadcast.PLAYLIST_SAVED: no playlist ID
 * Extra -- extra.FILENAME
 * broadcast.PLAYLIST_EXPANDED:
 * Extra -- extra.PLAYLIST_ID
 * broadcast.ERROR:
 * Extra -- extra.PLAYLIST_ID, if it's an expanding error and the playlist is known.
 * Extra -- extra.FILENAME, if it's a loading or saving error.
 * Extra -- extra.STATUS: the status (constant name), see {@link PlaylistStatus}
 */
public class Audio540269_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance for as long as the process lives; both
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
	 * while the worker is still using them.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Only onStartCommand sets this, and it is never reset, so every LOAD or EXPAND that this
	 * instance handles afterwards reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Audio540269_PlaylistManager() {
		super("Audio540269_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.LOAD", null, context, Audio540269_PlaylistManager.class);
		intent.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any stored file counts as
		// FRESH; without this extra, onHandleIntent defaults to one day.
		intent.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is still running (cancelled), has failed, the data is stale, or
	 * an exception was thrown; the caller reads status to learn why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before load starts, so a CANCEL can mark it CANCELLED while the load
		// is in progress.
		playlistLoader = new PlaylistLoader();
		try {
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isRunning() && playlistLoader.state != LoaderState.FAILED) {
				final long age = now - playlistLoader.timestamp;
				// Example with a one-day limit (86,400,000 ms): a timestamp 2 hours old gives age
				// 7,200,000, which is FRESH. A timestamp in the future gives a negative age, which
				// is STALE.
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; Enum.valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.cydalio.songs.pilal.Audio540269.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.cydalio.songs.pilal.Audio540269.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio540269_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename skips straight to ERROR_SAVING plus an error broadcast,
	 * and so does any IOException. A successful save returns early, so it never reaches that error
	 * tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);
			try {
				playlistLoader.state = LoaderState.RUNNING;
				DataOutputStream dos = null;
				boolean savedOk = false;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistLoader.write(dos);
					playlistLoader.state = LoaderState.FINISHED;
					savedOk = true;
				} catch (IOException e) {
					playlistLoader.state = LoaderState.FAILED;
					// Rethrown after marking the loader FAILED, so the outer catch handles it and
					// control falls through to ERROR_SAVING.
					throw e;
				} finally {
					if (dos != null) {
						// The nested finally makes sure close still runs if flush throws.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				if (savedOk) {
					setStatus(PlaylistStatus.SAVED);
					// Publish an Intent to let interested listeners know that the new playlist has been saved.
					Intent intent = new Intent();
					intent.setAction("com.cydalio.songs.pilal.Audio540269.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					return;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.cydalio.songs.pilal.Audio540269.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.cydalio.songs.pilal.Audio540269.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever setStatus stored last, so every caller sets the error status
		// before calling this.
		intent.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcaster is ready when
		// onHandleIntent first uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left alone, so a write in progress is not switched
		// to CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == LoaderState.PENDING || playlistLoader.state == LoaderState.RUNNING)) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.cydalio.songs.pilal.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING and never builds a
				// loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A loader still running after load returned means it was cancelled mid-load; an
				// expander cancelled during an earlier EXPAND in this instance also aborts the
				// load.
				if (cancelled || (playlistLoader != null && playlistLoader.isRunning()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Publish an Intent to let interested listeners know that the new playlist has been loaded.
					Intent intent2Send = new Intent();
					intent2Send.setAction("com.cydalio.songs.pilal.Audio540269.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2Send.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load.
					currentPlaylist = playlist;
					intent2Send.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME", filename);
					intent2Send.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcaster.sendBroadcast(intent2Send);
				} else {
					Intent intent2Send = new Intent();
					intent2Send.setAction("com.cydalio.songs.pilal.Audio540269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2Send.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here explains the failure, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent2Send.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.STATUS", status.name());
					intent2Send.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent2Send);
				}
			} // <-- loading
			else if ("com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or set playlist; when there is none, the
				// result is ERROR_EXPANDING with a null playlist id.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.playlistId;
					final int filesResId = intent.getIntExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cydalio.songs.pilal.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cydalio.songs.pilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cydalio.songs.pilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, and then savePlaylist rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.cydalio.songs.pilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so CANCEL or onDestroy can
							// reach it.
							playlistExpander = new PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.name);
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source, format, options and extras
							// of the playlist it was built from.
							playlistExpander.source = playlistToExpand.source;
							playlistExpander.format = playlistToExpand.format;
							playlistExpander.options = playlistToExpand.options;
							playlistExpander.extras = playlistToExpand.extras;
							playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
						}
					}
					// This check comes before anything is published, so a cancelled expansion
					// never replaces currentPlaylist or reaches AudioService.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which currentPlaylist becomes.
						AudioService.onPlaylistExpanded(playlist);
						// Publish a broadcast Intent to let interested listeners know that the playlist has been expanded.
						Intent intent2Send = new Intent();
						intent2Send.setAction("com.cydalio.songs.pilal.Audio540269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2Send.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent2Send.putExtra("com.cydalio.songs.pilal.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcaster.sendBroadcast(intent2Send);
						// Saving happens only after the EXPANDED broadcast, so status moves on
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // <-- expand
			else if ("com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist; when it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cydalio.songs.pilal.PlaylistManager.extra.FILENAME"));
			} // <-- save
			else if ("com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			} // <-- cancel
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents in order,
			// so a CANCEL handled there would only run after the work it is meant to stop.
			if ("com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service once the queue drains, and onDestroy then cancels
				// whatever is still pending.
				stopSelf();
			}
		}
		// Passing every intent to super queues it for onHandleIntent, including CANCEL, which
		// reaches the empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}

}
