/*
 * Covers the playlist side: the track list rows and their menu, shuffle and repeat modes, the
 * loader of saved playlists and the expander of M3U lists. It also follows how
 * Audio540269_PlaylistManager hands lists to the screen and to AudioService. Screen tests go
 * through Host like the other test classes. Lower-level tests create the manager with
 * Robolectric.setupService, call onHandleIntent or onStartCommand directly, and read the status it
 * stores through getStatus. The static helpers at the end are shared, and CacheJobsTest uses
 * loadSaved to put remote files on screen.
 */
package com.cydalio.songs.pilal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.cydalio.songs.pilal.Playlist.AdvanceReason.*;
import static com.cydalio.songs.pilal.Playlist.RepeatMode.*;
import static com.cydalio.songs.pilal.Playlist.ShuffleMode.*;
import static com.cydalio.songs.pilal.PlaylistStatus.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistJobsTest {
	/**
	 * X prefixes the manager's extras, ACT the actions the screen sends it, and FILE is the
	 * playlist file used for saving and loading.
	 */
	static final String X = "com.cydalio.songs.pilal.PlaylistManager.extra.";
	static final String ACT = "com.cydalio.songs.pilal.Audio540269.PlaylistManager.action.";
	static final String FILE = "Audio540269_playlist.json";

	@Before
	public void setUp() {
		// receivers of earlier tests' screens that were never stopped live in static state
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Test // J1
	public void listRowsClicksAndContextMenu() {
		Host host = Host.launch();
		Audio540269 a = host.activity;
		String[] titles = a.getResources().getStringArray(R.array.Audio540269_track_titles);
		// One row per title in the resources, in the same order, with row 0 bold as the current
		// track at start.
		assertEquals(titles.length, a.recycler.getAdapter().getItemCount());
		for (int n = 0; n < titles.length; n++) {
			assertEquals(titles[n], title(a, n).getText().toString());
		}
		assertTrue(bold(a, 0));

		row(a, 1).performClick();
		host.settle();
		// A row click moves AudioService's current index, and the screen marks that row bold with
		// its indicator shown.
		assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
		assertTrue(bold(a, 1));
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.track_row_indicator).getVisibility());

		// A long click opens a dialog titled with that row's title, not the context menu used by
		// the cache tests.
		assertTrue(row(a, 2).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Night Tone", shadowOf(menu).getTitle());
		// the last item: share
		shadowOf(menu).clickOnItem(menu.getListView().getCount() - 1);
		assertEquals(a.getString(R.string.listening_to, "Night Tone"), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test // J3: the service holds another list, so only the selection moves
	public void prevAndNextMoveTheSelection() {
		Host host = Host.launch();
		Audio540269 a = host.activity;
		// The service gets its own list built from the same resources, so only the screen's
		// selection moves: next goes to 1, then prev twice goes to 0 and wraps to 2.
		host.service(AudioService.class).setPlaylist(new Playlist.Builder(a).build());

		a.findViewById(R.id.next).performClick();
		host.settle();
		assertTrue(bold(a, 1));
		a.findViewById(R.id.prev).performClick();
		a.findViewById(R.id.prev).performClick();
		host.settle();
		assertTrue(bold(a, 2));
	}

	@Test // J3: a load running at start leaves the screen without a list
	public void prevWithoutPlaylistShowsError() {
		// A stored LOADING status at launch leaves the screen without a list, so prev can only
		// answer with the error toast.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.cydalio.songs.pilal.Audio540269.PlaylistManager", 0)
			.edit().putString("STATUS", "LOADING").commit();
		Host host = Host.launch();
		host.activity.findViewById(R.id.prev).performClick();
		assertEquals(host.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test // J5
	public void shuffleAndRepeatModes() {
		Host host = Host.launch();
		Audio540269 a = host.activity;
		Playlist list = list(a);
		Object order = list.shuffledOrder;
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(SHUFFLE, list.shuffleMode);
		// Turning shuffle on must draw a new shuffledOrder as well as switch the mode.
		assertNotEquals(order, list.shuffledOrder);
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(SEQUENTIAL, list.shuffleMode);

		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		for (int n = 0; n < 3; n++) {
			repeat.performClick();
			assertEquals(a.getString(toasts[n]), ShadowToast.getTextOfLatestToast());
			// Each click steps through RepeatMode in declaration order, from values()[0]. The
			// first click gives values()[1] with the single-track toast, and the third returns to
			// values()[0]. The single mode has its own icon; the other two share one.
			assertEquals(Playlist.RepeatMode.values()[(n + 1) % 3], list.repeatMode);
			assertEquals(icons[n], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}

		shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		Menu menu = shadowOf(a).getOptionsMenu();
		// Called by hand so the checked states are rebuilt from the playlist before they are read.
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		row(a, 2).performClick();
		host.settle();
		// The first screen is fully destroyed before a second launch, which must restore both
		// modes and the current row 2 from what was saved.
		host.controller.pause().stop().destroy();
		Audio540269 b = Host.launch().activity;
		Playlist again = list(b);
		assertEquals(SHUFFLE, again.shuffleMode);
		assertEquals(ALL_TRACKS, again.repeatMode);
		// the current track is kept too
		assertEquals(2, again.getCurrentIndex());
		assertTrue(bold(b, 2));
		// both indicators show their modes as on, in the play button's colour
		Object on = ((ImageView) b.findViewById(R.id.play)).getColorFilter();
		assertEquals(on, ((ImageView) b.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(on, ((ImageView) b.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test // J10 (src/test/res values-mcc999: an asset track and a remote M3U list)
	@Config(qualifiers = "mcc999")
	public void expandableListIsExpandedLoadedAndRefreshed() throws Exception {
		AtomicBoolean gone = new AtomicBoolean();
		// sendResponseHeaders with length 0 sends a body of unknown length and -1 sends none. Once
		// gone is set, the list answers 404 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47321), 0);
		server.createContext("/list.m3u", ex -> {
			ex.sendResponseHeaders(gone.get() ? 404 : 200, gone.get() ? -1 : 0);
			if (!gone.get()) {
				ex.getResponseBody().write("#EXTM3U\n#EXTINF:60,Song One\none.mp3\n#EXTINF:-1,Radio\n/live\n".getBytes("UTF-8"));
			}
			ex.close();
		});
		server.start();
		try {
			// no file: not loaded, so the screen expands the list and the manager saves it
			Host host = Host.launch();
			Audio540269 a = host.activity;
			// With no saved file the screen asks for an expansion, which ends SAVED. The asset
			// track is followed by the list's two entries, three rows in all.
			assertEquals(SAVED, Audio540269_PlaylistManager.getStatus(a));
			String[] titles = {"Morning Tone", "Song One", "Radio"};
			assertEquals(titles.length, a.recycler.getAdapter().getItemCount());
			for (int n = 0; n < titles.length; n++) {
				assertEquals(titles[n], title(a, n).getText().toString());
			}
			MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
			// The refresh item shows no action view while nothing is being expanded.
			assertNull(MenuItemCompat.getActionView(refresh));
			List<AudioItem> tracks = list(a).tracks;
			row(a, 1).performClick();
			host.settle();
			host.controller.pause().stop().destroy();
			host.settle();

			// younger than a day: loaded, not fetched (the server now fails); refresh then fails
			gone.set(true);
			// The second launch finds a file younger than a day, so the tracks come from it
			// unchanged, with row 1 still current, though the server now fails.
			host = Host.launch();
			a = host.activity;
			assertEquals(tracks, list(a).tracks);
			assertTrue(bold(a, 1));

			shadowOf(a).clickMenuItem(R.id.refresh);
			refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
			// The action view appears while the refresh runs and is removed when the expansion
			// ends in ERROR_EXPANDING.
			assertNotNull(MenuItemCompat.getActionView(refresh));
			host.settle();
			assertEquals(ERROR_EXPANDING, Audio540269_PlaylistManager.getStatus(a));
			assertNull(MenuItemCompat.getActionView(refresh));
		} finally {
			server.stop(0);
		}
	}

	@Test // J10 then J3: the service takes the expanded list, whichever hand-over comes last, and keeps its track
	@Config(qualifiers = "mcc999")
	public void nextAndPrevPlayAFreshlyExpandedList() throws Exception {
		HttpServer server = m3uServer(47321, "#EXTINF:60,Song One\none.mp3\n#EXTINF:60,Song Two\ntwo.mp3\n");
		try {
			Host host = Host.launch();
			Audio540269 a = host.activity;
			AudioService service = host.service(AudioService.class);
			// Three tracks: the asset track and the two list entries. Next goes to Song One; prev
			// twice goes to row 0 and then wraps to Song Two.
			assertEquals(3, service.getPlaylist().size());
			a.findViewById(R.id.next).performClick();
			host.settle();
			assertEquals("Song One", service.getTitle());
			assertTrue(bold(a, 1));
			a.findViewById(R.id.prev).performClick();
			a.findViewById(R.id.prev).performClick();
			host.settle();
			assertEquals("Song Two", service.getTitle());

			// the screen comes back after the service has moved on: it shows the service's track
			host.controller.pause().stop();
			// With the screen stopped, the service's own next action wraps from Song Two to
			// Morning Tone, and the restarted screen must show that row.
			a.startService(new Intent(service.getNextAction(), null, a, AudioService.class));
			host.settle();
			host.controller.restart().start().resume();
			host.settle();
			assertEquals("Morning Tone", service.getTitle());
			assertEquals(0, service.getPlaylist().getCurrentIndex());
			assertTrue(bold(a, 0));
		} finally {
			server.stop(0);
		}
	}

	@Test // J10 and J5: a refresh with shuffle on gets a shuffled order; one that ends after the screen has stopped still reaches the service
	@Config(qualifiers = "mcc999")
	public void refreshShufflesAndReachesTheServiceAfterTheScreenStops() throws Exception {
		// A StringBuilder, read by the server on each request, so appending to it changes the next
		// answer.
		StringBuilder list = new StringBuilder("one.mp3\ntwo.mp3\n");
		HttpServer server = m3uServer(47321, list);
		try {
			Host host = Host.launch();
			Audio540269 a = host.activity;
			AudioService service = host.service(AudioService.class);
			a.findViewById(R.id.indicator_shuffle).performClick();
			shadowOf(a).clickMenuItem(R.id.refresh);
			host.settle();
			assertEquals(SHUFFLE, list(a).shuffleMode);
			assertNotEquals(Arrays.asList(0, 1, 2), list(a).shuffledOrder);

			// Asset track plus one and two; after three is appended, the second refresh is settled
			// only after the screen stops, yet the service still gets four tracks.
			assertEquals(3, service.getPlaylist().size());
			list.append("three.mp3\n");
			shadowOf(a).clickMenuItem(R.id.refresh);
			host.controller.pause().stop();
			host.settle();
			assertEquals(4, service.getPlaylist().size());
		} finally {
			server.stop(0);
		}
	}

	@Test // J10: CANCEL stops an expansion under way
	@Config(qualifiers = "mcc999")
	public void cancelStopsAnExpansion() throws Exception {
		// asked tells the test the request reached the server; answer holds the response back
		// until the cancel has been sent.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47321), 0);
		server.createContext("/list.m3u", ex -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("one.mp3\n".getBytes("UTF-8"));
			} catch (Exception e) {
				// the client is gone
			}
			ex.close();
		});
		server.start();
		try {
			Audio540269_PlaylistManager pm = Robolectric.setupService(Audio540269_PlaylistManager.class);
			Audio540269_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(pm).build());
			pm.onStartCommand(intent("EXPAND", 0).putExtra(X + "FILES_RES_ID", R.array.Audio540269_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio540269_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio540269_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio540269_track_types), 0, 1);
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// Sent while the expansion waits on the server. The answer is released only
			// afterwards, and idling the worker lets the expansion end as CANCELLED_EXPANDING.
			pm.onStartCommand(intent("CANCEL", 0), 0, 2);
			answer.countDown();
			shadowOf((Looper) org.robolectric.util.ReflectionHelpers.getField(pm, "mServiceLooper")).idle();
			assertEquals(CANCELLED_EXPANDING, Audio540269_PlaylistManager.getStatus(pm));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loaderStatuses() throws Exception {
		Audio540269_PlaylistManager pm = Robolectric.setupService(Audio540269_PlaylistManager.class);
		// No file gives NOT_FOUND and unparsable text gives ERROR_LOADING.
		assertEquals(NOT_FOUND, load(pm, null, 0));
		assertEquals(ERROR_LOADING, load(pm, "not json", 0));
		// saved long ago: stale for a one-day limit, fresh for none
		String old = "{\"timestamp\": 1000, \"tracks\": [{\"url\": \"a.wav\"}], \"shuffledOrder\": [0]}";
		// A timestamp of 1000 ms is far older than the one-day limit of 86400000 ms, so it is
		// STALE. A limit of 0 applies no age check and the same file loads FRESH as the current
		// playlist.
		assertEquals(STALE, load(pm, old, 86400000L));
		assertEquals(FRESH, load(pm, old, 0));
		assertEquals("a.wav", Audio540269_PlaylistManager.getCurrentPlaylist().getItemUrl(0));
	}

	@Test
	public void advanceAndPreviousFollowTheModes() {
		Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
		b.setTrackSources(new String[]{"a", "b", "c"}, null, null, new String[]{"ASSET", "ASSET", "ASSET"});
		Playlist p = b.build();
		p.setCurrentIndex(2);
		// At the last track with repeat off, a track end returns false and the index stays at 2,
		// as the following manual step wraps to 0.
		assertFalse(p.advance(TRACK_ENDED));
		assertTrue(p.advance(MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = ONE_TRACK;
		// Single repeat keeps index 0 on a track end. Repeat all makes previous wrap from 0 to 2
		// and a track end wrap from 2 back to 0.
		assertTrue(p.advance(TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

		p.shuffleMode = SHUFFLE;
		// With order [2, 0, 1], index 0 sits at position 1. A manual step goes to position 2,
		// which is index 1. Two steps back reach position 0, which is index 2.
		p.shuffledOrder = Arrays.asList(2, 0, 1);
		p.advance(MANUAL);
		assertEquals(1, p.getCurrentIndex());
		p.previous();
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void expanderReadsM3u() throws Exception {
		HttpServer server = m3uServer(0, "#EXTM3U\n#EXTINF:123,Song One\none.mp3\n#EXTINF:-1,Radio\n/live\n");
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist.PlaylistExpander ok = new Playlist.PlaylistExpander("id", "name")
			.expand(new String[]{"a.wav", base + "/list.m3u"}, new String[]{"A", "L"}, new String[]{"", "d"}, new String[]{"ASSET", "REMOTE_PLAYLIST"});
		assertEquals(Arrays.asList(new AudioItem("a.wav", "A", "", AudioItem.Source.ASSET),
			new AudioItem(base + "/one.mp3", "Song One", "d", AudioItem.Source.REMOTE_FILE),
			new AudioItem(base + "/live", "Radio", "d", AudioItem.Source.STREAM)), ok.toPlaylist().tracks);

		server.stop(0);
	}

	/**
	 * onHandleIntent runs on the test thread. The main looper is then idled so anything the
	 * manager posted there has run before the status is read.
	 */
	static PlaylistStatus load(Audio540269_PlaylistManager pm, String file, long maxAge) throws Exception {
		if (file != null) {
			try (OutputStream out = pm.openFileOutput(FILE, 0)) {
				out.write(file.getBytes("UTF-8"));
			}
		}
		pm.onHandleIntent(intent("LOAD", maxAge));
		shadowOf(Looper.getMainLooper()).idle();
		return Audio540269_PlaylistManager.getStatus(pm);
	}

	// an intent as the screen sends it to the manager
	static Intent intent(String action, long maxAge) {
		return new Intent(ACT + action, null, RuntimeEnvironment.getApplication(), Audio540269_PlaylistManager.class)
			.putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/** A server on 127.0.0.1 at this port (0: any free one) that answers /list.m3u with this list. */
	static HttpServer m3uServer(int port, CharSequence list) throws java.io.IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/list.m3u", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(list.toString().getBytes("UTF-8"));
			ex.close();
		});
		server.start();
		return server;
	}

	/** A saved playlist of these tracks, loaded by the playlist manager as the screen asks it to. */
	static void loadSaved(Host host, String[] urls, String[] titles, String[] types) {
		Audio540269 a = host.activity;
		Playlist.Builder b = new Playlist.Builder(a);
		b.name = "Audio540269/playlist_981979_833090_540269";
		b.ownerClassName = Audio540269.class.getName();
		b.setTrackSources(urls, titles, titles, types);
		Audio540269_PlaylistManager.setCurrentPlaylist(b.build());
		a.startService(new Intent(ACT + "SAVE", null, a, Audio540269_PlaylistManager.class).putExtra(X + "FILENAME", FILE));
		a.startService(Audio540269_PlaylistManager.createLoadIntent(a, FILE));
		host.settle();
	}

	static Playlist list(Audio540269 a) {
		// The adapter's own Playlist object, so tests read the same instance whose fields they
		// change.
		return ((PlaylistAdapter) a.recycler.getAdapter()).playlist;
	}

	static View row(Audio540269 a, int n) {
		return a.recycler.findViewHolderForAdapterPosition(n).itemView;
	}

	static TextView title(Audio540269 a, int n) {
		return row(a, n).findViewById(R.id.track_row_title);
	}

	static boolean bold(Audio540269 a, int n) {
		android.graphics.Typeface face = title(a, n).getTypeface();
		// A row with no typeface counts as not bold.
		return face != null && face.getStyle() == android.graphics.Typeface.BOLD;
	}
}
