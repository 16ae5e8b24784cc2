/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused for the playlist it holds.
 * The start commands arrive in onStartCommand, and a bound screen calls the getters, seekTo and
 * setRepeatMode directly. A PLAY for a playlist it does not hold sends that list's load intent and
 * parks the track until the playlist manager hands the list over through onPlaylistLoaded, which
 * reaches the main thread through the static instance. play takes a cached copy first, then an
 * asset, then the URL itself, and every state change is copied into the playlist and broadcast.
 */
package com.cydalio.songs.pilal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the actions below, bound by
 * the player screen, and reports through local broadcasts (positions and durations in seconds).
 * The screen binds with the action START, which needs no handling.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	static final String ACTION_PREFIX = "com.cydalio.songs.pilal.audio.action.";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	static final String EXTRA_TRACK_INDEX = "com.cydalio.songs.pilal.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.cydalio.songs.pilal.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.cydalio.songs.pilal.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cydalio.songs.pilal.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = "com.cydalio.songs.pilal.extra.TITLE";
	static final String EXTRA_STATE = "com.cydalio.songs.pilal.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.cydalio.songs.pilal.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.cydalio.songs.pilal.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.cydalio.songs.pilal.extra.ERROR_MESSAGE";

	static final String BROADCAST_PREFIX = "com.cydalio.songs.pilal.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The cache map that getCachedPath looks up is the one AudioCacheService holds under this file
	 * name.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The live instance, set in onCreate and cleared in onDestroy, so the playlist manager's worker
	 * thread can hand over playlists.
	 */
	private static volatile AudioService instance;

	/**
	 * The track PLAY falls back to when the intent names none and the playlist has no current track.
	 */
	public int startIndex;

	/**
	 * Hand-overs from the worker thread are posted here, so they run on the main thread, as start
	 * commands and the player's callbacks do.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Set only once a data source has been picked; see isStreaming.
	 */
	private boolean streaming;
	/**
	 * Kept from the last start intent that carried it, and sent along with every state broadcast.
	 */
	private int playerType;

	/**
	 * A PLAY that waits for its playlist to be loaded: it runs when onPlaylistLoaded hands over
	 * the playlist with pendingPlaylistId, unless auto-play is turned off first.
	 */
	private boolean autoPlay;
	/**
	 * -1 means no PLAY is waiting.
	 */
	private int pendingIndex = -1;
	private String pendingPlaylistId;
	private String pendingTitle;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared only while it still points at this service, so a newer instance is not lost.
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// The old value stays when the extra is missing.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();

			if (ACTION_PLAY.equals(action)) {
				onPlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop(true);
			} else if (ACTION_PREV.equals(action)) {
				// The track at the index previous() leaves is played from its start, even when the
				// index did not move.
				if (playlist != null) {
					playlist.previous();
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				// When advance finds no next track, nothing changes and the current track keeps
				// playing.
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	// the current track's title (its URL when it has none), or the "no track" text
	public String getTitle() {
		AudioItem item = currentItem;
		if (item == null) {
			// While a PLAY waits for its playlist, the requested title is shown in place of "no
			// track".
			if (autoPlay && pendingTitle != null) {
				return pendingTitle;
			}
			return getString(R.string.no_track);
		}
		if (item.title != null && item.title.length() > 0) {
			return item.title;
		}
		return item.url;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getDuration() {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			// Negative durations, as the player gives when it does not know one, come out as -1;
			// otherwise the milliseconds are cut to whole seconds, so 125,999 ms gives 125.
			int ms = player.getDuration();
			return ms < 0 ? -1 : ms / 1000;
		}
		return -1;
	}

	public int getPosition() {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			return player.getCurrentPosition() / 1000;
		}
		return -1;
	}

	public void seekTo(int seconds) {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			// The broadcast goes out at once, before the player has finished seeking.
			player.seekTo(seconds * 1000);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, seconds);
			broadcaster.sendBroadcast(intent);
		}
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	// true while the current track comes over the network rather than from an asset or the cache
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	// true while nothing is loaded: no playlist, or stopped with no track started
	public boolean isLoading() {
		return playlist == null || (state == PlayerState.Stopped && currentItem == null);
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getDefaultShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// called by the playlist manager (on its worker thread) once a playlist is loaded
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	// called by the playlist manager (on its worker thread) once a playlist is expanded
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		final AudioService service = instance;
		// When no service is running, or the playlist is null, the hand-over is dropped.
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	private void takePlaylist(Playlist newPlaylist) {
		// a PLAY that waited for this playlist runs now
		if (autoPlay && pendingIndex >= 0 && ObjectUtils.equal(pendingPlaylistId, newPlaylist.playlistId)) {
			// A waiting PLAY wins: the new list is taken whatever the old one was, and the parked
			// index is played.
			int index = pendingIndex;
			clearPending();
			playlist = newPlaylist;
			play(index);
			return;
		}

		// the same list replaces the old one if it still holds the current track; a list not yet
		// expanded never replaces an expanded one
		if (playlist != null && playlist.matches(newPlaylist)
			&& (newPlaylist.source == Playlist.Builder.State.EXPANDED || playlist.source != Playlist.Builder.State.EXPANDED)) {
			// When the current track is not in the new list, the old list is kept so the current
			// index stays right.
			if (currentItem != null) {
				int index = indexOf(newPlaylist, currentItem);
				if (index == -1) {
					return;
				}
				newPlaylist.setCurrentIndex(index);
			}
			// The new list takes over the player's state as well as the current index.
			newPlaylist.playerState = state;
			playlist = newPlaylist;
		}
	}

	private static int indexOf(Playlist list, AudioItem item) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			// Uses AudioItem.equals, so every field must match, not only the URL.
			if (item.equals(list.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

		// a PLAY for a playlist the service does not hold has that playlist loaded first
		if (intent.hasExtra(EXTRA_PLAYLIST_ID)) {
			// The load intent is sent only when the service holds no playlist or one with another
			// id; otherwise the PLAY goes on at once with the list it has.
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			if (loadIntent != null && (playlist == null || !ObjectUtils.equal(playlistId, playlist.playlistId))) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					return;
				}
				autoPlay = true;
				pendingIndex = index;
				pendingPlaylistId = playlistId;
				pendingTitle = intent.getStringExtra(EXTRA_TITLE);

				// The title is announced now so the screen has text while the list loads.
				if (pendingTitle != null) {
					Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
					text.putExtra(EXTRA_NOW_PLAYING_TEXT, pendingTitle);
					broadcaster.sendBroadcast(text);
				}
				return;
			}
		}

		// A PLAY that runs at once cancels any PLAY still waiting for its list.
		clearPending();

		if (playlist == null) {
			return;
		}

		// Fallback chain: no index in the intent uses the playlist's current track, and with none
		// there it uses startIndex; for example -1, then -1, then startIndex 0 plays track 0.
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}

		if (index == -1) {
			index = startIndex;
		}

		// the paused track goes on from where it was
		if (state == PlayerState.Paused && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
			// A paused track goes on only when the chosen index holds the same item; any other
			// track is prepared from its start.
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
			return;
		}

		play(index);
	}

	private void clearPending() {
		autoPlay = false;
		pendingIndex = -1;
		pendingPlaylistId = null;
		pendingTitle = null;
	}

	// starts preparing the track at index; it plays once prepared
	private void play(int index) {
		// An index the playlist will not play leaves the current playback untouched.
		if (playlist == null || !playlist.canPlay(index)) {
			return;
		}

		// The old player is released before the new one is made; any callback it still sends fails
		// the mp == player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		currentItem = item;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			// The cache comes first, so a downloaded remote file plays from disk without
			// streaming.
			String cachedPath = getCachedPath(item.url);
			streaming = false;

			if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else if (item.isAsset()) {
				// Asset names are relative to the playlist's folder: folder "music" and url
				// "a.mp3" give "music/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ?
					playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// setDataSource has taken what it needs, so the descriptor is closed straight
					// after.
					afd.close();
				}
			} else {
				player.setDataSource(item.url);
				streaming = true;
			}

			// The state is Preparing before prepareAsync starts, so onPrepared's check passes when
			// the callback comes.
			setState(PlayerState.Preparing);

			Intent track = newBroadcast(BROADCAST_TRACK_CHANGED);
			track.putExtra(EXTRA_TRACK_INDEX, index);
			broadcaster.sendBroadcast(track);

			Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
			broadcaster.sendBroadcast(text);

			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that cannot be opened or set stops playback and reports the track.
			fail(item);
		}
	}

	// the file of the track's cached copy, or null when the cache holds none
	private static String getCachedPath(String url) {
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);

		// Only entries marked downloaded count, and only when their file still exists.
		if (map != null && url != null && map.isCached(url)) {
			String path = map.getPath(url);

			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void pause() {
		// Ignored unless playing, so a PAUSE while preparing or stopped does nothing.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	// stops and releases the player and forgets the current track
	private void stop(boolean announce) {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlayerState.Stopped);

		// fail passes false, so no empty text goes out right before its error.
		if (announce) {
			Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			text.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
			broadcaster.sendBroadcast(text);
		}
	}

	// stops, then reports the track that could not be played
	private void fail(AudioItem item) {
		stop(false);

		// The error names the track by its title, or by its URL when the title is empty.
		String name = item.title != null && item.title.length() > 0 ? item.title : item.url;
		Intent error = newBroadcast(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
		broadcaster.sendBroadcast(error);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;

		// Copied into the playlist so whoever holds the list sees the player's state too.
		if (playlist != null) {
			playlist.playerState = newState;
		}

		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A player released or replaced meanwhile, or a state no longer Preparing, is not started.
		if (mp == player && state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	// at the end of a track the playlist's modes choose the next one, or playback stops
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}

		// The playlist's advance decides with TRACK_ENDED; when it gives no next track, playback
		// stops and the track is forgotten.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop(true);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player && currentItem != null) {
			fail(currentItem);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
