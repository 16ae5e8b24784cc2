/*
 * Looks up a screen's label through the package manager, building the component from the package
 * name and an entry of the activity_000_classes array; an index out of range, or a class this app
 * does not declare, gives the app's own label.
 */
package com.cydalio.songs.pilal;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The label of the screen at index in R.array.activity_000_classes (entries relative to the
	 * package); the app's name for -1 or a screen the app does not declare.
	 */
	public static String getName(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			// Entries are relative, so the package name and a dot go in front: with entry "Main"
			// the component names <package>.Main.
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
			try {
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's name
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
