package com.peldeRa;

import android.content.Context;

/**
 * the app's name, as a resource id and as text
 */
final class AppUtils {
	private AppUtils() {
	}

	/**
	 * the resource id of the app's name
	 */
	static int getAppNameIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int nameIndex) {
		if (nameIndex > 0) return context.getString(nameIndex);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
