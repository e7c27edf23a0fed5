/*
 * Runnable that dismisses the activity's dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.peldeRa;

import android.widget.Toast;

/**
	 * Display failure to load and show track info.
	 */
	final class Audio587993TrackInfoFailure implements Runnable {

        final Audio587993 activity;

		Audio587993TrackInfoFailure(Audio587993 audio587993) {
            activity = audio587993;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
