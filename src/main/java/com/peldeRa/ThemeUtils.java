package com.peldeRa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * colours of the app's theme and of the styles it refers to
 */
final class ThemeUtils {
	private static final int FOREGROUND_ALPHA = 0xDF;
	private static final float SECONDARY_WEIGHT = 0.54f;

	private ThemeUtils() {
	}

	/**
	 * the resource a theme attribute points at, or 0
	 */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * the primary colour a style sets
	 */
	static int getThemePrimaryColor(Context context, int styleResId) {
		TypedArray values = context.obtainStyledAttributes(styleResId, new int[] {R.attr.colorPrimary});
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/**
	 * the colour of the theme attribute, or 0
	 */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		if (value.resourceId != 0) return context.getResources().getColor(value.resourceId, context.getTheme());
		return value.data;
	}

	/**
	 * white or black, whichever reads on the background
	 */
	static int getForegroundColor(int backgroundColor) {
		double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor)) / 255;
		int base = luminance > 0.5 ? Color.BLACK : Color.WHITE;
		return Color.argb(FOREGROUND_ALPHA, Color.red(base), Color.green(base), Color.blue(base));
	}

	/**
	 * the foreground faded into the background, for what is switched off
	 */
	static int getSecondaryForegroundColor(int backgroundColor, int foregroundColor) {
		return Color.rgb(mix(Color.red(foregroundColor), Color.red(backgroundColor)),
				mix(Color.green(foregroundColor), Color.green(backgroundColor)),
				mix(Color.blue(foregroundColor), Color.blue(backgroundColor)));
	}

	private static int mix(int foreground, int background) {
		return Math.round(foreground * SECONDARY_WEIGHT + background * (1 - SECONDARY_WEIGHT));
	}
}
