/*
 * Launches the activity on a fixed 360x640dp xhdpi screen with native graphics and builds a
 * plain-text summary in one pass. The summary covers the toolbar title, the title of each laid-out
 * row, the now-playing line, every visible control that has a content description, and the toolbar
 * menu with any submenus. The window is then drawn into a bitmap and saved. Assertions come only
 * after the printout, so the summary and the picture are written even when the launch state is
 * wrong.
 */
package com.cydalio.songs.pilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches Audio540269, prints what the screen shows and saves it to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void start() throws Exception {
		Audio540269 a = Host.launch().activity;
		StringBuilder out = new StringBuilder();
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		out.append("Title: ").append(toolbar.getTitle()).append('\n');
		RecyclerView list = a.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append("Row ").append(i + 1).append(": ")
				.append(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText()).append('\n');
		}
		out.append("Now: ").append(text(a, R.id.track_title)).append("  ").append(text(a, R.id.time_current))
			.append(" / ").append(text(a, R.id.time_total)).append('\n').append("Buttons:");
		ViewGroup controls = a.findViewById(R.id.music_controls);
		buttons(controls, out);
		out.append("\nMenu:");
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are separated by ", " and submenu titles are shown in parentheses joined by
			// "/", for example " A, B (C/D)".
			out.append(i == 0 ? " " : ", ").append(item.getTitle());
			if (item.hasSubMenu()) {
				Menu sub = item.getSubMenu();
				out.append(" (");
				for (int j = 0; j < sub.size(); j++) {
					out.append(j == 0 ? "" : "/").append(sub.getItem(j).getTitle());
				}
				out.append(')');
			}
		}
		System.out.println(out);

		View root = a.getWindow().getDecorView();
		// Relies on the decor view having been laid out at launch: a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream creates no directories, so target must already exist under the working
		// directory.
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Saved target/screen.png");

		assertEquals(a.getString(R.string.Audio540269_activity_title), toolbar.getTitle().toString());
		assertEquals(a.getResources().getStringArray(R.array.Audio540269_track_files).length, list.getChildCount());
		assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
		assertEquals("0:00", text(a, R.id.time_current));
		assertTrue(a.findViewById(R.id.play).isShown());
	}

	private static String text(Audio540269 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Walks nested groups depth first and lists leaves in layout order. Visibility is tested only
	 * on the leaf itself, so a visible button inside a hidden group is still listed.
	 */
	private static void buttons(ViewGroup group, StringBuilder out) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup) {
				buttons((ViewGroup) v, out);
			} else if (v.getContentDescription() != null && v.getVisibility() == View.VISIBLE) {
				out.append(" [").append(v.getContentDescription()).append(']');
			}
		}
	}
}
