/*
 * Exercises playback from the player screen. Each test launches through Host with every source
 * reported as 10 s long, then taps rows, clicks buttons and menu items, drags the seek bar and
 * lets main-looper time pass. It checks the title, the time labels, the play and pause buttons and
 * the row indicator. Every helper ends in host.settle(), so services and background work triggered
 * by an action finish before the checks. idle() also moves the main-looper clock, which drives the
 * screen's position polling, the pause blink and the track end.
 */
package com.cydalio.songs.pilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback through the player screen: rows, buttons, menu, seek bar, track ends and errors. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackJobsTest {
	private Host host;
	private Audio540269 a;

	@Before
	public void setUp() {
		// Launching comes first because Host.launch installs its own 2 s media info, which the
		// next line replaces.
		host = Host.launch();
		a = host.activity;
		// every track is 10 s long
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		// Worked example: a 10000 ms track shows 0:10. After the 20 ms of tap() and 3500 ms more,
		// the label reads 0:03, so seconds are cut, not rounded.
		tap(1);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(a.findViewById(R.id.pause).isShown());
		assertFalse(a.findViewById(R.id.play).isShown());
		assertTrue(marked(1));
		assertFalse(marked(0));
		idle(3500);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void pausePlayPrevNextAndStop() {
		tap(0);
		idle(2000);
		click(R.id.pause);
		assertTrue(a.findViewById(R.id.play).isShown());
		// the paused time blinks
		View time = a.findViewById(R.id.time_current);
		// The paused time blinks in 500 ms phases: hidden after the first, shown after the second.
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		click(R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("Morning Tone", text(R.id.track_title));
		// The position stays at 0:02 after the pause and the extra blink time, then playback
		// resumes with the label visible.
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(a.findViewById(R.id.pause).isShown());

		click(R.id.next);
		assertEquals("Evening Tone", text(R.id.track_title));
		// From Evening Tone (row 1), prev goes to row 0 and then wraps to the last row, Night
		// Tone.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Night Tone", text(R.id.track_title));
		assertTrue(marked(2));

		// Stop clears the title to no_track and removes the row marker.
		menu(R.id.stop);
		assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(a.findViewById(R.id.play).isShown());
		assertFalse(marked(2));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		int y = bar.getHeight() / 2;
		// x is the middle of the track area between the paddings; on the 10 s track that maps to
		// progress 5 and the label 0:05.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, x, y);
		touch(bar, MotionEvent.ACTION_UP, x, y);
		host.settle();
		assertEquals(5, bar.getProgress());
		assertEquals("0:05", text(R.id.time_current));
		// the screen polls the position every second
		idle(1000);
		assertEquals("0:06", text(R.id.time_current));
	}

	@Test
	public void trackEndsFollowTheModes() {
		// OFF: the last track ends the playback
		tap(2);
		idle(10000);
		assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(a.findViewById(R.id.play).isShown());

		menu(R.id.repeat_mode_single);
		// Single repeat restarts row 1 at 0:00 after its 10 s end.
		tap(1);
		idle(10000);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));

		menu(R.id.repeat_mode_all);
		// Repeat all wraps from the last row to Morning Tone.
		tap(2);
		idle(10000);
		assertEquals("Morning Tone", text(R.id.track_title));

		menu(R.id.shuffle_mode_on);
		List<Integer> order = ((PlaylistAdapter) a.recycler.getAdapter()).playlist.shuffledOrder;
		// Shuffle follows shuffledOrder: the track at position 0 ends and the one at position 1
		// plays and is marked.
		tap(order.get(0));
		idle(10000);
		String[] titles = a.getResources().getStringArray(R.array.Audio540269_track_titles);
		assertEquals(titles[order.get(1)], text(R.id.track_title));
		assertTrue(marked(order.get(1)));
	}

	@Test
	public void aTrackThatFailsShowsTheErrorAsTitle() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
			// The player fails 1000 ms into the 10 s track; the title becomes the
			// unable_to_play_track text for that track and play is shown again.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		tap(0);
		idle(1000);
		assertEquals(a.getString(R.string.unable_to_play_track, "Morning Tone"), text(R.id.track_title));
		assertTrue(a.findViewById(R.id.play).isShown());
	}

	@Test
	public void aRecreatedScreenShowsWhatPlays() {
		tap(1);
		idle(4000);
		// The new instance must take title, times and the 0:04 position from the running service,
		// since its own views start fresh.
		host.recreate();
		a = host.activity;
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals("0:04", text(R.id.time_current));
		assertTrue(a.findViewById(R.id.pause).isShown());
		assertTrue(marked(1));
	}

	private void tap(int row) {
		a.recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
		idle(20);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		host.settle();
	}

	// lets time pass on the main thread, then lets the services and the screen catch up
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only the indicator view's visibility is read; the current row is the one whose indicator is
	 * VISIBLE.
	 */
	private boolean marked(int row) {
		View indicator = a.recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_row_indicator);
		return indicator.getVisibility() == View.VISIBLE;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share the same point and time, with no modifier keys, which the seek bar
		// treats as a tap at x.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
