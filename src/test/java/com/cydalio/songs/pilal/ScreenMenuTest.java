/*
 * Checks toolbar-level behaviour of the launched activity. Go to current track brings the playing
 * row back on screen, or shows a toast when no list was loaded. Share sends ACTION_SEND naming the
 * playing track, or else the playlist's current item. The controls bar takes the primary colour.
 * Each test launches its own Host, and the go-to test relaunches after writing a LOADING status
 * into the playlist manager's preferences.
 */
package com.cydalio.songs.pilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScreenMenuTest {

	@Test // J12
	public void gotoCurrentTrackScrollsToItElseShowsItsToast() {
		Host host = Host.launch();
		Audio540269 a = host.activity;
		// a saved list of 30 tones
		String[] files = new String[30], titles = new String[30], types = new String[30];
		for (int n = 0; n < 30; n++) {
			files[n] = "track1.wav";
			titles[n] = "Tone " + n;
			types[n] = "ASSET";
		}
		PlaylistJobsTest.loadSaved(host, files, titles, types);
		a.recycler.scrollToPosition(25);
		host.settle();
		a.recycler.findViewHolderForAdapterPosition(25).itemView.performClick();
		a.recycler.scrollToPosition(0);
		host.settle();
		assertNull(a.recycler.findViewHolderForAdapterPosition(25));

		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		host.settle();
		assertNotNull(a.recycler.findViewHolderForAdapterPosition(25));
		// A found track is scrolled to without any toast.
		assertNull(ShadowToast.getLatestToast());

		// a load running at start leaves the screen without a list
		host.controller.pause().stop().destroy();
		a.getSharedPreferences("com.cydalio.songs.pilal.Audio540269.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		host = Host.launch();
		shadowOf(host.activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(host.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareNamesThePlayingTrackElseTheCurrentItem() {
		Host host = Host.launch();
		Audio540269 a = host.activity;

		// nothing plays yet: the playlist's current item is named
		assertEquals(a.getString(R.string.listening_to, "Morning Tone"), share(host));

		// Clicking row 1 starts playback, after which share names the playing track rather than
		// the current item.
		a.recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.settle();
		assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
		assertEquals(a.getString(R.string.listening_to, "Evening Tone"), share(host));
	}

	@Test
	public void toolbarColoursReachTheControls() {
		Host host = Host.launch();
		Audio540269 a = host.activity;
		int primary = ContextCompat.getColor(a, R.color.primary);
		assertEquals(primary, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		// the primary colour is dark, so the text on it is white (87 %)
		assertEquals(0xdeffffff, ((TextView) a.findViewById(R.id.time_total)).getCurrentTextColor());
	}

	private static String share(Host host) {
		shadowOf(host.activity).clickMenuItem(R.id.share);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
