/*
 * Read colours from themes. A caller resolves the toolbar style the app theme names, builds that
 * theme with loadTheme, then takes its primary colour and derives the dimmed variant. All
 * TypedArrays are recycled in finally, even when a read throws.
 */
package com.cydalio.songs.pilal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from the app theme and from the toolbar theme it names. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The style the context's theme gives attr (e.g. toolbar_theme), or 0 if it gives none. */
	public static int resolveToolbarTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so resourceId is the final style, not an attribute
		// reference.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the style resId laid over it, as a view themed with it sees it. */
	public static Resources.Theme loadTheme(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the base theme first makes the style an overlay, and force true lets its values
		// replace the base's.
		theme.setTo(context.getTheme());
		theme.applyStyle(resId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int defaultColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return a.getColor(0, Color.WHITE);
		} finally {
			a.recycle();
		}
	}

	/** The inactive form of activeColor: its alpha scaled by the theme's disabledAlpha. */
	public static int deriveColor(Resources.Theme theme, int activeColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		try {
			float alpha = a.getFloat(0, 0.5f);
			// With disabledAlpha 0.5, 0xFF123456 becomes 0x80123456 (255 × 0.5 = 127.5, rounded to
			// 128 = 0x80); a theme without the attribute also uses 0.5.
			return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
		} finally {
			a.recycle();
		}
	}

	/** The colour the context's theme gives attr, or 0 if it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}
}
