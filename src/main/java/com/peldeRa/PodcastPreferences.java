/*
 * reads the listener's player type from private shared preferences, falling back to STREAM when
 * none is stored; a stored name matching no PlayerType constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.peldeRa;

import android.content.Context;

/**
 * the listener's podcast settings
 */
final class PodcastPreferences {
	private static final String PREFERENCES_NAME = "com.peldeRa.PodcastPreferences";
	private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
