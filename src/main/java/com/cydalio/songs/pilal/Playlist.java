/*
 * Models a playlist as a list of AudioItem tracks, a current track index and a play order. Builder
 * makes one from parallel resource arrays, PlaylistExpander makes one after fetching M3U lists,
 * and PlaylistLoader turns one into JSON and back; the public constructor copies the loader's
 * result. In SHUFFLE mode, shuffledOrder maps play positions to track indexes. advance and
 * previous move between positions through positionOf and indexAt, then store the track index. All
 * playlists draw their orders from one static Random created by prepare.
 */
package com.cydalio.songs.pilal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, the current track and the order they play in.
 *
 * Bundled playlists are made from resource arrays by {@link Builder}. Expandable ones hold
 * REMOTE_PLAYLIST entries (M3U lists) that {@link PlaylistExpander} replaces by the tracks they
 * list; {@link PlaylistLoader} saves and loads the result as a JSON file.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	// remote lists are expanded without asking the user
	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Under TRACK_ENDED, advance follows the repeat mode; under MANUAL it always wraps past the
	 * last track.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	// the type asked for when a remote list is fetched
	static final String M3U_TYPE = "audio/x-mpegurl";
	// connect and read timeout of a fetch, in milliseconds
	static final int FETCH_TIMEOUT = 15000;

	// shared by every playlist, so orders drawn one after another differ
	private static Random random;

	public String playlistId;
	public String name;
	public String title;
	// asset tracks are files in this asset folder
	public String folder;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public List<AudioItem> tracks = new ArrayList<AudioItem>();
	// track indexes in play order, used in SHUFFLE mode
	public List<Integer> shuffledOrder = new ArrayList<Integer>();
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	// how the track list was made
	public Builder.State source = Builder.State.BUNDLED;
	// the type the expander asks for when it fetches a remote list
	public String format = M3U_TYPE;
	// the expander's fetch timeout in milliseconds
	public int options = FETCH_TIMEOUT;
	// what a playlist made by the expander takes over: owner, title and expand mode
	public Bundle extras;

	/**
	 * Always -1 or a valid track index. setCurrentIndex enforces this, and advance and previous
	 * store only indexes taken from the play order.
	 */
	private int currentIndex = -1;

	/**
	 * Only the builder, the loader and the expander create empty playlists, which they then fill
	 * field by field.
	 */
	private Playlist() {
	}

	// the playlist the loader has read
	public Playlist(PlaylistLoader loader, Context context) {
		// Reads loader.playlist, so the loader must have loaded successfully first. Extras are not
		// copied, because fromJson leaves them unset; they are rebuilt from the copied fields
		// instead.
		Playlist loaded = loader.playlist;
		this.playlistId = loaded.playlistId;
		this.name = loaded.name;
		this.title = loaded.title;
		this.folder = loaded.folder;
		this.ownerClassName = loaded.ownerClassName;
		this.shuffleMode = loaded.shuffleMode;
		this.repeatMode = loaded.repeatMode;
		this.expandMode = loaded.expandMode;
		this.source = loaded.source;
		this.format = loaded.format;
		this.options = loaded.options;
		// New lists, so later edits here leave the loader's playlist unchanged.
		this.tracks = new ArrayList<AudioItem>(loaded.tracks);
		this.shuffledOrder = new ArrayList<Integer>(loaded.shuffledOrder);
		this.currentIndex = loaded.currentIndex;
		this.extras = this.makeExtras();
	}

	public static void prepare() {
		// The class lock makes sure only one Random is created when two threads call this at once.
		// reshuffle calls it itself.
		synchronized (Playlist.class) {
			if (random == null) {
				random = new Random();
			}
		}
	}

	// true when the activity's track types hold a remote list to expand
	public static boolean isExpandable(Context context) {
		// Reads the app's track type array; the expander handles the REMOTE_PLAYLIST entries.
		String[] types = context.getResources().getStringArray(R.array.Audio540269_track_types);
		for (String type : types) {
			if (AudioItem.Source.REMOTE_PLAYLIST.name().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return this.tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.tracks.size();
	}

	public AudioItem getItem(int index) {
		return this.isValidIndex(index) ? this.tracks.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = this.getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	// an invalid index leaves no current track
	public void setCurrentIndex(int index) {
		// E.g. with 3 tracks, 2 is kept, while 3 or -5 become -1.
		this.currentIndex = this.isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	// the same playlist of the same screen, whatever its tracks are now
	public boolean matches(Playlist other) {
		// Compares only name and owner; tracks, modes and current index may differ.
		return other != null
			&& ObjectUtils.equal(this.name, other.name)
			&& ObjectUtils.equal(this.ownerClassName, other.ownerClassName);
	}

	public boolean canPlay(int index) {
		// False for an invalid index and for an empty or missing URL.
		String url = this.getItemUrl(index);
		return url != null && url.length() > 0;
	}

	/**
	 * Moves to the next track in play order. After the last track, repeat ALL_TRACKS and manual
	 * moves go back to the first; otherwise it returns false and stays. A track that ends under
	 * ONE_TRACK plays again.
	 */
	public boolean advance(AdvanceReason reason) {
		int size = this.size();
		if (size == 0) {
			return false;
		}

		// Returns true without moving, so the current track stays current and the caller plays it
		// again. A manual move under ONE_TRACK still advances.
		if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
			return true;
		}

		// With no current track, positionOf gives -1, so next is 0 and play starts at the first
		// position. E.g. with shuffledOrder [2,0,1] and current track 0: position 1, next 2, new
		// track 1.
		int next = this.positionOf(this.currentIndex) + 1;
		if (next >= size) {
			// E.g. with 3 tracks, the current one at position 2 and repeat OFF, TRACK_ENDED
			// returns false and keeps the index, while MANUAL wraps to position 0.
			if (this.repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
				return false;
			}
			next = 0;
		}

		this.currentIndex = this.indexAt(next);
		return true;
	}

	// moves to the previous track in play order; before the first comes the last
	public boolean previous() {
		int size = this.size();
		if (size == 0) {
			return false;
		}

		// Ignores the repeat mode. From position 0, or with no current track (-1 - 1 = -2), it
		// wraps to the last position.
		int prev = this.positionOf(this.currentIndex) - 1;
		if (prev < 0) {
			prev = size - 1;
		}

		this.currentIndex = this.indexAt(prev);
		return true;
	}

	// draws a new play order, different from the last one whenever there are two tracks or more
	public void reshuffle() {
		prepare();
		// Starts from the identity order 0..size-1 each time, so earlier draws have no effect on
		// this one.
		List<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < this.size(); n++) {
			order.add(n);
		}

		// Redraws while the result equals the previous order; with two tracks each draw repeats
		// with chance 1/2, so the loop ends quickly. Zero or one track keeps the identity order.
		// currentIndex is not changed, so the current track stays current at a new position.
		if (order.size() > 1) {
			do {
				Collections.shuffle(order, random);
			} while (order.equals(this.shuffledOrder));
		}

		this.shuffledOrder = order;
	}

	// the shuffled order counts only while it holds every track
	private boolean usesOrder() {
		// A size mismatch, e.g. a stored order of a different length, makes play follow track
		// order.
		return this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffledOrder != null && this.shuffledOrder.size() == this.size();
	}

	// place of a track in play order, -1 for none
	private int positionOf(int index) {
		if (!this.isValidIndex(index)) {
			return -1;
		}
		// indexOf is a linear search over the order.
		return this.usesOrder() ? this.shuffledOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		// position must be within 0..size-1; advance and previous keep it in that range.
		return this.usesOrder() ? this.shuffledOrder.get(position) : position;
	}

	// the identity order, or a drawn one in SHUFFLE mode; the first track becomes current
	private void startOrder() {
		// tracks and shuffleMode must be set before this runs, since the order is sized from
		// tracks. reshuffle compares against the identity order written here, so with two tracks
		// or more a drawn order never equals the identity.
		this.shuffledOrder = new ArrayList<Integer>();
		for (int n = 0; n < this.size(); n++) {
			this.shuffledOrder.add(n);
		}

		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			this.reshuffle();
		}

		// Track 0 becomes current, wherever it falls in a shuffled order.
		this.currentIndex = this.size() > 0 ? 0 : -1;
	}

	private Bundle makeExtras() {
		// The expander reads these three keys back when it builds the expanded playlist.
		Bundle bundle = new Bundle();
		bundle.putString("ownerClassName", this.ownerClassName);
		bundle.putString("title", this.title);
		bundle.putString("expandMode", this.expandMode != null ? this.expandMode.name() : null);
		return bundle;
	}

	private static String at(String[] array, int index) {
		// Null when the array is missing or shorter than the index, so titles and descriptions may
		// be shorter than files.
		return array != null && index < array.length ? array[index] : null;
	}

	private static String getString(JSONObject json, String key) throws JSONException {
		// A missing key and a JSON null both give null.
		return json.isNull(key) ? null : json.getString(key);
	}

	private static <T extends Enum<T>> T getEnum(JSONObject json, String key, Class<T> type, T fallback) throws JSONException {
		// A missing or null value gives fallback. An unknown name throws IllegalArgumentException,
		// which load reports as not a playlist.
		return json.isNull(key) ? fallback : Enum.valueOf(type, json.getString(key));
	}

	/**
	 * Makes a playlist from resource arrays. Its id and asset folder are its name.
	 */
	public static class Builder {

		public enum State {
			BUNDLED, // tracks as the resources list them
			EXPANDED // remote lists replaced by their tracks
		}

		public String name;
		public String ownerClassName;
		public State state = State.BUNDLED;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Taken once from an Activity context. Any other context leaves it null, and build then
		 * falls back to the name.
		 */
		private final CharSequence activityTitle;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public Builder(Context context) {
			this.activityTitle = (context instanceof Activity) ? ((Activity) context).getTitle() : null;
		}

		// parallel arrays; the types are AudioItem.Source names
		public void setTrackSources(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Clears first, so each call replaces the earlier sources.
			this.tracks.clear();
			// files sets the count. types must be at least as long and hold Source names,
			// otherwise an exception is thrown.
			for (int n = 0; n < files.length; n++) {
				this.tracks.add(new AudioItem(files[n], at(titles, n), at(descriptions, n), AudioItem.Source.valueOf(types[n])));
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = this.name;
			playlist.name = this.name;
			playlist.folder = this.name;
			// An empty activity title counts as missing.
			playlist.title = (this.activityTitle != null && this.activityTitle.length() > 0) ? this.activityTitle.toString() : this.name;
			playlist.ownerClassName = this.ownerClassName;
			playlist.source = this.state;
			playlist.expandMode = this.expandMode;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			// Copies the list, so later setTrackSources calls leave playlists already built
			// unchanged.
			playlist.tracks = new ArrayList<AudioItem>(this.tracks);
			// Runs after tracks and shuffleMode are set, because startOrder reads both.
			playlist.startOrder();
			playlist.extras = playlist.makeExtras();
			return playlist;
		}
	}

	/**
	 * Reads a playlist from a JSON file in the app's files, or writes one. The file holds the time
	 * it was written, which becomes {@link #timestamp} on loading.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so that isRunning, called from another thread, sees the latest state.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		// when the file was written, in milliseconds
		public long timestamp;
		// the playlist to write, or the one read
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}

		// throws FileNotFoundException when there is no file, IOException when it is no playlist
		public void load(Context context, String filename) throws IOException {
			// openFileInput throws FileNotFoundException, an IOException, for a missing file; the
			// second catch handles it.
			this.state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
				// timestamp, tracks and shuffledOrder are required, and a missing one throws
				// JSONException.
				this.timestamp = json.getLong("timestamp");
				this.playlist = fromJson(json);
				// a cancel while reading keeps its state
				if (this.state == LoaderState.RUNNING) {
					this.state = LoaderState.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				this.state = LoaderState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			} catch (IOException e) {
				this.state = LoaderState.FAILED;
				throw e;
			}
		}

		// writes the playlist with the current time as its timestamp
		public void write(DataOutputStream dos) throws IOException {
			try {
				// The timestamp is set before writing, so it changes even when the write fails.
				// The stream is neither flushed nor closed here.
				this.timestamp = System.currentTimeMillis();
				JSONObject json = toJson(this.playlist);
				json.put("timestamp", this.timestamp);
				dos.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Reads the whole stream into memory and decodes it as UTF-8; the stream is closed even on
		 * failure.
		 */
		private static String readText(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			// In Android's org.json, put with a null value removes the key. Null fields are
			// therefore absent from the file, and getString reads them back as null.
			JSONObject json = new JSONObject();
			json.put("playlistId", playlist.playlistId);
			json.put("name", playlist.name);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
			json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
			json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("format", playlist.format);
			json.put("options", playlist.options);
			// Restored through setCurrentIndex, so an index outside the loaded tracks becomes -1.
			json.put("currentIndex", playlist.currentIndex);

			JSONArray order = new JSONArray();
			for (Integer index : playlist.shuffledOrder) {
				order.put(index);
			}
			json.put("shuffledOrder", order);

			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				JSONObject track = new JSONObject();
				track.put("url", item.url);
				track.put("title", item.title);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("description", item.description);
				track.put("source", item.source != null ? item.source.name() : null);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.playlistId = getString(json, "playlistId");
			playlist.name = getString(json, "name");
			playlist.title = getString(json, "title");
			playlist.folder = getString(json, "folder");
			playlist.ownerClassName = getString(json, "ownerClassName");
			playlist.shuffleMode = getEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
			playlist.repeatMode = getEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
			playlist.expandMode = getEnum(json, "expandMode", ExpandMode.class, ExpandMode.AUTOMATIC);
			playlist.source = getEnum(json, "source", Builder.State.class, Builder.State.BUNDLED);
			// A missing format reads back as null, not M3U_TYPE.
			playlist.format = getString(json, "format");
			// Falls back to FETCH_TIMEOUT when missing.
			playlist.options = json.optInt("options", FETCH_TIMEOUT);

			JSONArray tracks = json.getJSONArray("tracks");
			for (int n = 0; n < tracks.length(); n++) {
				JSONObject track = tracks.getJSONObject(n);
				AudioItem item = new AudioItem(getString(track, "url"), getString(track, "title"),
					getString(track, "description"), getEnum(track, "source", AudioItem.Source.class, AudioItem.Source.ASSET));
				item.artist = getString(track, "artist");
				item.album = getString(track, "album");
				item.year = getString(track, "year");
				playlist.tracks.add(item);
			}

			JSONArray order = json.getJSONArray("shuffledOrder");
			for (int n = 0; n < order.length(); n++) {
				playlist.shuffledOrder.add(order.getInt(n));
			}

			// Runs after the tracks are added, so the index is checked against the loaded list.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}

	/**
	 * Replaces each REMOTE_PLAYLIST entry of a track list by the tracks of the M3U file it names,
	 * fetched over HTTP. An #EXTINF title names the track that follows it; a negative #EXTINF
	 * length marks a live stream. Blocks while fetching: run it off the main thread.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		// copied from the playlist to expand, see the fields of Playlist
		public Builder.State source;
		public String format = M3U_TYPE;
		public int options = FETCH_TIMEOUT;
		public Bundle extras;
		/**
		 * volatile because cancel may run on a different thread from expand.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;

		private final String id;
		private final String name;
		private Playlist playlist;
		/**
		 * The connection of the fetch under way, or null; volatile so that cancel sees the latest
		 * one.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		// stops a fetch under way; the expander gives no playlist afterwards
		public void cancel() {
			// The state is set before disconnecting. The disconnect makes the blocked fetch throw
			// IOException, and expand keeps CANCELLED because it only turns RUNNING into FAILED.
			this.state = ExpanderState.CANCELLED;
			HttpURLConnection conn = this.connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return this.state == ExpanderState.CANCELLED;
		}

		// parallel arrays as Builder.setTrackSources takes them
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before the start leaves nothing to do.
			if (this.state == ExpanderState.CANCELLED) {
				return this;
			}
			this.state = ExpanderState.RUNNING;

			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int n = 0; n < files.length; n++) {
				// An unknown type name throws IllegalArgumentException out of expand.
				AudioItem.Source type = AudioItem.Source.valueOf(types[n]);
				if (type == AudioItem.Source.REMOTE_PLAYLIST) {
					try {
						// The fetched tracks are inserted where the list entry stood, keeping the
						// resource order.
						items.addAll(this.fetch(files[n], at(titles, n), at(descriptions, n)));
					} catch (IOException e) {
						e.printStackTrace();
						// One failed fetch fails the whole expansion, and no partial playlist is
						// built.
						if (this.state == ExpanderState.RUNNING) {
							this.state = ExpanderState.FAILED;
						}
						return this;
					}
				} else {
					items.add(new AudioItem(files[n], at(titles, n), at(descriptions, n), type));
				}

				// Checked after each entry, so a cancel between fetches stops before the next one
				// starts.
				if (this.state != ExpanderState.RUNNING) {
					return this;
				}
			}

			Playlist expanded = new Playlist();
			expanded.playlistId = this.id;
			expanded.name = this.name;
			expanded.folder = this.name;
			expanded.source = Builder.State.EXPANDED;
			expanded.format = this.format;
			expanded.options = this.options;
			// Owner, title and expand mode come from extras; without extras the owner stays null.
			if (this.extras != null) {
				expanded.ownerClassName = this.extras.getString("ownerClassName");
				expanded.title = this.extras.getString("title");
				String expandMode = this.extras.getString("expandMode");
				if (expandMode != null) {
					expanded.expandMode = ExpandMode.valueOf(expandMode);
				}
			}
			if (expanded.title == null) {
				expanded.title = this.name;
			}
			expanded.tracks = items;
			// Builds the play order and makes the first track current, as for a bundled playlist.
			expanded.startOrder();
			expanded.extras = expanded.makeExtras();
			this.playlist = expanded;

			// A cancel during the build keeps CANCELLED, and toPlaylist then returns null even
			// though playlist is set.
			if (this.state == ExpanderState.RUNNING) {
				this.state = ExpanderState.FINISHED;
			}
			return this;
		}

		// null unless expanding finished
		public Playlist toPlaylist() {
			return this.state == ExpanderState.FINISHED ? this.playlist : null;
		}

		private List<AudioItem> fetch(String listUrl, String listTitle, String description) throws IOException {
			URL base = new URL(listUrl);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			// Stored so that cancel can disconnect it from another thread.
			this.connection = conn;
			try {
				// options is used in milliseconds for both the connect timeout and the read
				// timeout.
				conn.setConnectTimeout(this.options);
				conn.setReadTimeout(this.options);
				if (this.format != null) {
					conn.setRequestProperty("Accept", this.format);
				}

				int code = conn.getResponseCode();
				// Only 200 is accepted; any other code throws and fails the expansion.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + listUrl);
				}

				List<AudioItem> items = new ArrayList<AudioItem>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String title = null;
				boolean stream = false;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// "#EXTINF:" is 8 characters long, hence substring(8). E.g. "#EXTINF:-1,Radio"
					// gives length "-1", so the next URI is a stream titled Radio; "#EXTINF:215
					// a=b,Song" gives "215 a=b", so it is a file titled Song.
					if (line.startsWith("#EXTINF:")) {
						// #EXTINF:<seconds>[ attributes],<title>
						int comma = line.indexOf(',');
						String length = (comma == -1 ? line.substring(8) : line.substring(8, comma)).trim();
						stream = length.startsWith("-");
						title = comma == -1 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Tracks without an #EXTINF title take the list's title, and all of them
						// share the list's description.
						String trackTitle = (title != null && title.length() > 0) ? title : listTitle;
						items.add(new AudioItem(new URL(base, line).toString(), trackTitle, description,
							stream ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE_FILE));
						// Reset so that an #EXTINF line applies only to the next URI.
						title = null;
						stream = false;
					}
				}
				reader.close();
				return items;
			} finally {
				conn.disconnect();
				// Cleared so that a later cancel does not disconnect a finished fetch.
				this.connection = null;
			}
		}
	}
}
