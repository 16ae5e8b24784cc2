package com.cydalio.songs.pilal;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build. It shows no ads: the ad
 * layout is left empty and hidden.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}
}
