/*
 * Drives the audio cache end to end under Robolectric. Each test launches the screen through Host,
 * which binds AudioCacheService; it may also load a playlist of remote files served by a local
 * HTTP server. The test then acts through the track context menu or through started-service
 * intents, and checks the cache map, the files on disk and the local broadcasts. setUp clears
 * static broadcast and map state, starts the server and registers a receiver that records every
 * cache broadcast in got, so last() can find the newest one of an action. The slow latch holds
 * /slow requests until a test or tearDown releases it.
 */
package com.cydalio.songs.pilal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache: downloads, deletes, cache files and the cache sync, through the screen and the cache service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CacheJobsTest {
	/**
	 * X prefixes every extra key; AC prefixes actions and broadcasts: start() builds AC +
	 * "action." + name and last() matches AC + "broadcast." + name.
	 */
	static final String X = "com.cydalio.songs.pilal.extra.", AC = "com.cydalio.songs.pilal.AudioCache.";
	/**
	 * The body of every answer except /gone; downloaded copies are compared byte for byte against
	 * it.
	 */
	static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Released once, by the cancel test or by tearDown; until then a /slow request waits, but
	 * never longer than 10 s.
	 */
	final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Filled in arrival order by the receiver registered in setUp, which runs when the main looper
	 * is idled.
	 */
	final List<Intent> got = new ArrayList<>();
	HttpServer server;
	String base;
	Host host;
	Audio540269 a;
	AudioCacheService acs;

	@Before
	public void setUp() throws Exception {
		// receivers and maps of earlier tests' services live in static state
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Replaces whatever an earlier test registered under audio_cache.dat, so a launch does not
		// find that test's map.
		AudioCacheService.registerMap("audio_cache.dat", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			try {
				if (p.startsWith("/slow")) slow.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) { }
			// Only paths ending in .html are sent as text/html; htmlOrHttpErrorEndsInError expects
			// that type to appear in the error.
			ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
			if (p.startsWith("/gone")) {
				// A length of -1 sends the 404 with no body at all.
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, AUDIO.length);
				try (OutputStream o = ex.getResponseBody()) { o.write(AUDIO); }
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter f = new IntentFilter();
		for (String s : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) f.addAction(AC + "broadcast." + s);
		// An intent matches a filter only if every category it carries is in the filter, so
		// listing DEFAULT also lets broadcasts that carry it through.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { got.add(i); }
		}, f);
	}

	@After
	public void tearDown() {
		// Frees any request still parked on /slow, so stopping the server does not wait behind it.
		slow.countDown();
		server.stop(0);
	}

	/**
	 * With no file names, only the screen and the cache service are set up; otherwise each name
	 * becomes base + name, with the name also used as the title.
	 */
	void launch(String... files) {
		host = Host.launch();
		a = host.activity;
		acs = host.service(AudioCacheService.class);
		if (files.length == 0) return;
		// a saved playlist of remote files, loaded by the playlist manager as the screen asks it to
		String[] urls = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) { urls[i] = base + files[i]; types[i] = "REMOTE_FILE"; }
		PlaylistJobsTest.loadSaved(host, urls, files, types);
	}

	/**
	 * The context menu callback needs a ContextMenu; these header methods do nothing so that a
	 * RoboMenu can be passed to it.
	 */
	static class Menu extends RoboMenu implements ContextMenu {
		Menu(Context c) { super(c); }
		public ContextMenu setHeaderTitle(int r) { return this; }
		public ContextMenu setHeaderTitle(CharSequence t) { return this; }
		public ContextMenu setHeaderIcon(int r) { return this; }
		public ContextMenu setHeaderIcon(Drawable d) { return this; }
		public ContextMenu setHeaderView(View v) { return this; }
		public void clearHeader() { }
	}

	/** Long-press menu of a row: picks the entry of that group, or returns false when it is not offered. */
	boolean select(int position, int group) {
		Menu m = new Menu(a);
		a.onCreateTrackContextMenu(m, position);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getGroupId() == group) return a.onContextItemSelected(m.getItem(i));
		}
		return false;
	}

	/**
	 * Fails the test when the group is missing, then settles so the download or deletion has
	 * finished before the checks.
	 */
	void pick(int position, int group) {
		assertTrue("menu offers " + group, select(position, group));
		host.settle();
	}

	/** The screen goes to the background and comes back: it binds the cache service again. */
	void reconnect() {
		// Runs the whole background-and-back cycle so the screen's stop and start code, and its
		// binding, run again.
		host.controller.pause().stop().restart().resume();
		host.settle();
	}

	/**
	 * Scans from the newest entry; returns null when the action never came, so callers that expect
	 * a broadcast may fail on the returned value.
	 */
	Intent last(String action) {
		for (int i = got.size() - 1; i >= 0; i--) if (got.get(i).getAction().equals(AC + "broadcast." + action)) return got.get(i);
		return null;
	}

	/**
	 * The single string extra is keyed X + extra; settling afterwards lets the service work and
	 * its broadcasts finish before the caller asserts.
	 */
	void start(String action, String extra, String value) {
		a.startService(new Intent(AC + "action." + action, null, a, AudioCacheService.class).putExtra(X + extra, value));
		host.settle();
	}

	@Test
	public void screenOpensSharedCacheAndMergesItsOwnFileOnce() throws Exception {
		// A map saved under the screen's own file name; after launch its entry must show in the
		// shared map and the file must be gone.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setStatus("http://127.0.0.1/x.mp3", CacheItem.ItemStatus.DOWNLOADED);
		AudioCacheSaver.writeMap(app, "Audio540269_cache.dat", own);
		launch();
		assertEquals("audio_cache.dat", acs.currentFile);
		assertSame(acs.cacheMap, AudioCacheService.getMap("audio_cache.dat"));
		assertTrue(acs.hasItem("http://127.0.0.1/x.mp3"));
		assertFalse(app.getFileStreamPath("Audio540269_cache.dat").exists());
		// the next connection leaves a file of that name alone
		AudioCacheSaver.writeMap(app, "Audio540269_cache.dat", own);
		reconnect();
		assertTrue(app.getFileStreamPath("Audio540269_cache.dat").exists());
	}

	@Test
	public void downloadFromMenuFetchesIntoTheCacheFolder() throws Exception {
		launch("a.mp3");
		pick(0, 12);
		String key = base + "a.mp3";
		// The copy must sit directly in the cache map's folder, hold exactly the served bytes, and
		// be reported with its source URL in FROM_URI.
		assertTrue(acs.isCached(key));
		File copy = new File(acs.getItemPath(key));
		assertEquals(new File(acs.cacheMap.getFolder()), copy.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
		assertEquals(key, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// Once the copy is cached, the same group is no longer offered for that row.
		assertFalse(select(0, 12));
	}

	@Test
	public void cacheAndPlayPlaysTheDownloadedCopy() {
		launch("a.mp3");
		pick(0, 11);
		AudioService player = host.service(AudioService.class);
		// Not streaming while playing means the player was given the downloaded copy rather than
		// the URL.
		assertTrue(acs.isCached(base + "a.mp3"));
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsARunningDownload() {
		launch("slow.mp3");
		String key = base + "slow.mp3";
		// Without settling, both selections leave their start intents queued, the download's first
		// and then the cancel's.
		assertTrue(select(0, 12));
		// The entry is already marked QUEUED before the downloader has run.
		assertEquals(CacheItem.ItemStatus.QUEUED, acs.cacheMap.getStatus(key));
		assertTrue(select(0, 13));
		// the download starts, the cancel arrives while it waits for the server
		ShadowApplication sa = shadowOf(app);
		FileDownloader fd = host.service(FileDownloader.class);
		// Both intents reach FileDownloader, with start ids 1 and 2, before its worker looper is
		// idled. The cancel therefore arrives while the download still waits on /slow. Host.settle
		// would instead wait for the worker after each intent.
		fd.onStartCommand(sa.getNextStartedService(), 0, 1);
		fd.onStartCommand(sa.getNextStartedService(), 0, 2);
		// Only now does the server answer, and idling the worker lets the download notice the
		// cancel and end.
		slow.countDown();
		shadowOf((Looper) ReflectionHelpers.getField(fd, "mServiceLooper")).idle();
		host.settle();
		assertEquals(CacheItem.ItemStatus.CANCELLED, acs.cacheMap.getStatus(key));
		assertFalse(acs.isCached(key));
		// No partial file may remain at the item's path.
		assertFalse(new File(acs.getItemPath(key)).exists());
	}

	@Test
	public void deleteFromMenuRemovesTheCopy() {
		launch("a.mp3");
		pick(0, 12);
		String key = base + "a.mp3", path = acs.getItemPath(key);
		pick(0, 19);
		assertFalse(new File(path).exists());
		assertFalse(acs.isCached(key));
		assertEquals(key, last("DELETED").getStringExtra(X + "FROM_URI"));
		// After the delete, the row offers the same group again, as it did before the first
		// download.
		assertTrue(select(0, 12));
	}

	@Test
	public void downloadAndDeleteByStartIntent() {
		launch();
		String key = base + "b.mp3";
		// No playlist is loaded: the service downloads and deletes any URL given in FROM_URI.
		start("DOWNLOAD", "FROM_URI", key);
		assertTrue(new File(acs.getItemPath(key)).exists());
		start("DELETE", "FROM_URI", key);
		assertFalse(new File(acs.getItemPath(key)).exists());
		assertFalse(acs.isCached(key));
	}

	@Test
	public void saveAndLoadByStartIntent() throws Exception {
		launch();
		acs.setItemStatus(base + "s.mp3", CacheItem.ItemStatus.READY);
		// An empty FILENAME saves to the current file, which the SAVED broadcast names as
		// audio_cache.dat.
		start("SAVE_CACHE", "FILENAME", "");
		assertEquals("audio_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));
		assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").hasItem(base + "s.mp3"));
		AudioCacheMap onDisk = new AudioCacheMap(null);
		onDisk.setStatus(base + "l.mp3", CacheItem.ItemStatus.READY);
		// The file on disk now holds only l.mp3, so s.mp3 surviving the load shows that loading
		// adds to the in-memory map rather than replacing it.
		AudioCacheSaver.writeMap(app, "audio_cache.dat", onDisk);
		start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		assertNotNull(last("LOADED"));
		assertTrue(acs.hasItem(base + "l.mp3"));
		assertTrue(acs.hasItem(base + "s.mp3"));
		// Cleared so that an ERROR from an earlier step cannot satisfy the next check.
		got.clear();
		start("LOAD_CACHE", "FILENAME", "missing.dat");
		assertNotNull(last("ERROR"));
	}

	@Test
	public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
		launch();
		String key = base + "o.mp3";
		// The request goes straight to FileDownloader with a path from the service's map, so the
		// folder is made beforehand.
		new File(acs.cacheMap.getFolder()).mkdirs();
		a.startService(new Intent(a, FileDownloader.class).putExtra(X + "FROM_URI", key)
			.putExtra(X + "TO_PATH", acs.cacheMap.generatePath(key)).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
		host.settle();
		// The AUDIO_CACHE_FILENAME extra sends the record to other.dat; the service's current map
		// never sees the key, yet DOWNLOADED is still broadcast.
		assertTrue(AudioCacheLoader.readMap(app, "other.dat").isCached(key));
		assertFalse(acs.hasItem(key));
		assertEquals(key, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void htmlOrHttpErrorEndsInError() {
		launch();
		start("DOWNLOAD", "FROM_URI", base + "page.html");
		// The content type and the HTTP status both end up in the FILE extra of the ERROR
		// broadcast.
		assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
		assertEquals(CacheItem.ItemStatus.ERROR, acs.cacheMap.getStatus(base + "page.html"));
		start("DOWNLOAD", "FROM_URI", base + "gone.mp3");
		assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("404"));
		assertFalse(acs.isCached(base + "gone.mp3"));
	}

	@Test
	public void noNetworkRefusesDownloadAndCountsItNot() throws Exception {
		launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be given back after the offline attempt.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		start("DOWNLOAD", "FROM_URI", base + "a.mp3");
		// Offline, the request leaves no entry and no foreground notification behind.
		assertFalse(acs.hasItem(base + "a.mp3"));
		assertNull(shadowOf(acs).getLastForegroundNotification());
		// with the network back, a finished download takes the notification down and saves the cache file
		shadowOf(cm).setActiveNetworkInfo(network);
		start("DOWNLOAD", "FROM_URI", base + "b.mp3");
		// A finished download takes the foreground notification down again and writes the map to
		// audio_cache.dat.
		assertTrue(acs.isCached(base + "b.mp3"));
		assertNull(shadowOf(acs).getLastForegroundNotification());
		assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isCached(base + "b.mp3"));
	}

	@Test
	public void syncMatchesEntriesToFilesAndPlayer() throws Exception {
		launch("a.mp3", "b.mp3", "c.mp3");
		String ka = base + "a.mp3", kb = base + "b.mp3", kc = base + "c.mp3";
		// a: pinned, file gone; b: downloaded, file there, not pinned; c: says playing
		acs.cacheMap.setPath(ka, acs.cacheMap.generatePath(ka));
		acs.setItemFlag(ka, true);
		acs.cacheMap.setPath(kb, acs.cacheMap.generatePath(kb));
		new File(acs.cacheMap.getFolder()).mkdirs();
		Files.write(new File(acs.getItemPath(kb)).toPath(), AUDIO);
		acs.setItemStatus(kb, CacheItem.ItemStatus.DOWNLOADED);
		acs.setItemStatus(kc, CacheItem.ItemStatus.PLAYING);
		pick(0, 14);
		reconnect();
		assertFalse(acs.getItem(ka).pinned);
		assertEquals(CacheItem.ItemStatus.STREAMING, acs.getItem(ka).status);
		assertTrue(acs.getItem(kb).pinned);
		assertEquals(CacheItem.ItemStatus.STOPPED, acs.getItem(kc).status);
		pick(0, 16);
		reconnect();
		assertEquals(CacheItem.ItemStatus.PAUSED, acs.getItem(ka).status);
	}
}
