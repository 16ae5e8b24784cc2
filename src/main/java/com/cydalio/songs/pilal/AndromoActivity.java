/*
 * Base activity that fits a subclass's layout into the AppCompat frame. onCreate calls the
 * subclass's setContentView first, puts the layout's toolbar up as the action bar with an up arrow
 * when isParentReachable allows, then posts two tasks to the decor view: one passes colorPrimary
 * and a text colour that contrasts with it to onToolbarSwatchReady, the other calls
 * onDelayedAdLoad unless the screen is finishing. A press on up goes to the parent that
 * ParentHelper finds by checking the getParentClassNamesArray entries against the screens the app
 * declares.
 */
package com.cydalio.songs.pilal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), this class puts
 * the layout's toolbar up as the action bar, hands the toolbar colours to onToolbarSwatchReady
 * and asks for ads once the screen has started.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findViewById below, since the toolbar is looked up in the layout
		// that this call sets.
		this.setContentView();

		Toolbar toolbar = this.findViewById(R.id.toolbar);
		// A layout with no R.id.toolbar, or a subclass that turns the toolbar off, gets no support
		// action bar from here and so no up arrow.
		if (toolbar != null && this.isToolbarEnabled()) {
			this.setSupportActionBar(toolbar);
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
			}
		}

		// The toolbar colour is the theme's colorPrimary; the text on it is white or black,
		// whichever reads better on it (at 87 %, as Material text; opaque white would be -1, which
		// onToolbarSwatchReady takes for "no colour").
		final int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// A resolved colour of 0 counts as "no colour", so onToolbarSwatchReady is then never
		// called.
		if (toolbarColor != 0) {
			// Luminance under 0.5 is a dark bar and gets light text: pure black (luminance 0) gets
			// 0xdeffffff, pure white (luminance 1) gets 0xde000000; 0xde is 222 of 255.
			final int textColor = ColorUtils.calculateLuminance(toolbarColor) < 0.5 ? 0xdeffffff : 0xde000000;
			this.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					AndromoActivity.this.onToolbarSwatchReady(toolbarColor, textColor);
				}
			});
		}

		// Posted from onCreate, it runs once create, start and resume are through.
		this.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The screen may already be finishing by the time the task runs; no ads are asked
				// for in that case.
				if (!AndromoActivity.this.isFinishing()) {
					AndromoActivity.this.onDelayedAdLoad();
				}
			}
		});
	}

	/** Sets the screen's layout; the toolbar is looked up in it right after. */
	protected abstract void setContentView();

	/** The activity title; AppCompat shows it in the toolbar set as action bar. */
	public void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	/** Ends a subclass's onCreateOptionsMenu: the menu is shown. The flag is unused here. */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes to the parent screen when there is one to reach.
		if (item.getItemId() == android.R.id.home) {
			// parentOf is asked only when the subclass reports a reachable parent; with no parent
			// the press falls through to AppCompat's own handling.
			String parent = this.isParentReachable() ? ParentHelper.parentOf(this) : null;
			if (parent != null) {
				Intent up = new Intent();
				up.setClassName(this, parent);
				// NavUtils returns to the parent's entry in the back stack and finishes this
				// screen.
				NavUtils.navigateUpTo(this, up);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once the screen has started; subclasses load their ads here. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colour and the text colour that reads on it. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Class names of the app's screens, relative to the package. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Up navigation: a screen can go up when its list of screens names another screen of this
	 * app. Only the "material" navigation style goes up through the toolbar.
	 */
	public static class ParentHelper {

		/**
		 * Both conditions must hold: any other navigation style, or a screen with no declared
		 * parent, is not reachable.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			return "material".equals(navigationStyle) && parentOf(activity) != null;
		}

		// The first listed screen, other than the activity itself, that the app declares.
		static String parentOf(Activity activity) {
			// Only an AndromoActivity has a list of screens to pick from.
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			// Entries are relative class names, so "Home" becomes <package>.Home.
			String prefix = activity.getPackageName() + ".";
			PackageManager packageManager = activity.getPackageManager();
			for (String name : names) {
				String className = prefix + name;
				// The screen's own entry is skipped, so a screen never goes up to itself.
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					// getActivityInfo throws NameNotFoundException for a class the app does not
					// declare; the first declared entry in array order wins.
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return className;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return null;
		}
	}
}
