/*
 * Drives the activity's track-info action (context item group 6) for asset, remote-file and stream
 * tracks, and checks the dialog that follows. Asset and remote tags come from
 * ShadowMediaMetadataRetriever. Streams fetch /7.html from a local HttpServer that serves page,
 * counts requests in hits and can hold them on gate, so a test can cancel or recreate mid-fetch.
 * withTrack puts a one-track playlist into the service and recreates the activity so it adopts
 * that playlist. The progress dialog is managed dialog id 3 and must be gone once a result or
 * failure arrives.
 */
package com.cydalio.songs.pilal;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoJobsTest {
	/**
	 * The expected text for page: listeners 12 with 9 unique from the fifth field, peak 40, max
	 * 100 and 128 kbps. The title is everything after the sixth comma, so its own comma survives.
	 */
	private static final String STATS = "Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";
	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	private volatile String page = "<html><body>12,1,40,100,9,128,Live Show, Part 1</body></html>";
	/**
	 * A count of 0 lets await return at once; the tests that hold the fetch replace it with a
	 * count of 1 before the request arrives. Both fields are volatile because the server's thread
	 * reads them.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@After
	public void stop() {
		// Frees the port even when an assertion fails; failedFetchClosesProgressWithToast stops
		// the server itself and sets it to null.
		if (server != null) server.stop(0);
	}

	// a stream on a local server whose /7.html answers with `page`
	private String stream() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is answered; hits shows that the app reaches it from the /stream URL's host
		// and port.
		server.createContext("/7.html", ex -> {
			hits.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
				// An interrupted wait drops the exchange without sending a response.
				return;
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	// the app takes the service's playlist when it is this activity's playlist (as after a rotation)
	private static Host withTrack(String url, String type, String description) {
		Host h = Host.launch();
		Playlist.Builder b = new Playlist.Builder(h.activity);
		b.name = "Audio540269/playlist_981979_833090_540269";
		b.ownerClassName = Audio540269.class.getName();
		b.setTrackSources(new String[]{url}, new String[]{"Radio"}, new String[]{description}, new String[]{type});
		h.service(AudioService.class).setPlaylist(b.build());
		return h.recreate();
	}

	private static void info(Host h) {
		// Only the group matters here: group 6 selects track info, and item id 0 is not checked.
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		h.activity.onContextItemSelected(item);
	}

	private static View view(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void awaitHits(int n) throws InterruptedException {
		// Polls for up to 500 × 10 ms = 5 s, since requests arrive on the server's thread.
		for (int i = 0; i < 500 && hits.get() < n; i++) Thread.sleep(10);
		assertEquals(n, hits.get());
	}

	@Test
	public void assetTrackShowsTagsAndDescription() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ana");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
		Host h = Host.launch();
		info(h);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		h.settle();
		assertNull(shadowOf(h.activity).getDialogById(3));
		assertEquals("Dawn", text(R.id.title_text));
		assertEquals("Ana", text(R.id.artist_text));
		assertEquals("Tones", text(R.id.album_text));
		assertEquals("2019", text(R.id.year_text));
		String[] descriptions = h.activity.getResources().getStringArray(R.array.Audio540269_track_descriptions);
		assertEquals(descriptions[0], text(R.id.description_text));
		// The stream status section is hidden for an asset track.
		assertEquals(View.GONE, view(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void remoteFileTagsAreReadFromItsUrl() {
		String url = "http://127.0.0.1:9/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Bo");
		Host h = withTrack(url, "REMOTE_FILE", "Remote desc");
		info(h);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		h.settle();
		assertEquals("Song", text(R.id.title_text));
		assertEquals("Bo", text(R.id.artist_text));
		// The album has no metadata, so its field is hidden rather than shown empty.
		assertEquals(View.GONE, view(R.id.album_text).getVisibility());
		assertEquals("Remote desc", text(R.id.description_text));
	}

	@Test
	public void streamShowsServerStatus() throws Exception {
		Host h = withTrack(stream(), "STREAM", "FM");
		info(h);
		h.settle();
		// The title joins the track's own title "Radio", a blank line and the stream title from
		// page.
		assertEquals("Radio\n\nLive Show, Part 1", text(R.id.title_text));
		assertEquals(STATS, text(R.id.shoutcast_text));
		assertEquals("FM", text(R.id.description_text));
	}

	@Test
	public void streamWithoutDataIsRememberedAndShownAtOnce() throws Exception {
		page = "<html><body></body></html>";
		String url = stream();
		Host h = withTrack(url, "STREAM", "FM");
		info(h);
		h.settle();
		// An empty body stores the URL in lastBadUrl; the second request then shows the dialog
		// without fetching, which is why hits stays 1.
		assertEquals(url, h.activity.lastBadUrl);
		assertEquals("Radio", text(R.id.title_text));
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		info(h);
		h.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Radio", text(R.id.title_text));
		assertEquals(1, hits.get());
	}

	@Test
	public void failedFetchClosesProgressWithToast() throws Exception {
		String url = stream();
		// Stopped before the fetch, so the connection is refused.
		server.stop(0);
		server = null;
		Host h = withTrack(url, "STREAM", "FM");
		info(h);
		Dialog progress = ShadowDialog.getLatestDialog();
		h.settle();
		assertNull(shadowOf(h.activity).getDialogById(3));
		assertEquals(h.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// A failed fetch is not recorded as a bad URL, so a later request will try the server
		// again.
		assertNull(h.activity.lastBadUrl);
		assertFalse(h.activity.showingTrackInfo);
	}

	@Test
	public void cancellingProgressStopsFetch() throws Exception {
		gate = new CountDownLatch(1);
		Host h = withTrack(stream(), "STREAM", "FM");
		info(h);
		TrackInfoTask task = h.activity.trackInfoTask;
		awaitHits(1);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelled while the server still holds the request; the task is cancelled and the
		// pending item is cleared before the response is released.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(h.activity.pendingTrackInfoItem);
		gate.countDown();
		h.settle();
		assertFalse(h.activity.showingTrackInfo);
		// No dialog follows the late response: the cancelled progress dialog is still the latest
		// one.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void fetchDialogAndScrollSurviveRecreation() throws Exception {
		gate = new CountDownLatch(1);
		// Eighty repeated lines make the dialog's content tall enough for scrollTo(0, 120) to take
		// effect.
		Host h = withTrack(stream(), "STREAM", new String(new char[80]).replace("\0", "long description\n"));
		info(h);
		awaitHits(1);
		h.controller.recreate();
		h.activity = h.controller.get();
		// The pending item survives recreation, and the new activity issues its own request.
		assertNotNull(h.activity.pendingTrackInfoItem);
		// Android restores the managed progress dialog here; Robolectric's ShadowActivity saves none
		h.activity.showDialog(3);
		gate.countDown();
		// Two requests: the first from the destroyed activity, and the second for the pending item
		// after recreation.
		awaitHits(2);
		h.settle();
		assertEquals(STATS, text(R.id.shoutcast_text));

		ScrollView scroll = (ScrollView) view(R.id.scrollview);
		scroll.scrollTo(0, 120);
		h.recreate();
		assertTrue(h.activity.showingTrackInfo);
		h.activity.showDialog(2); // restored by Android, as above
		h.settle();
		assertEquals("Radio\n\nLive Show, Part 1", text(R.id.title_text));
		// The dialog's scroll offset is kept across recreation.
		assertEquals(120, view(R.id.scrollview).getScrollY());
	}
}
