// Stand-in for the ad service the app showed its content ads through: it shows no ad, and the
// ad container stays empty and hidden.
package com.peldeRa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	static void onActivityRestart() {
		// no ad is shown, so none needs reloading
	}
}
