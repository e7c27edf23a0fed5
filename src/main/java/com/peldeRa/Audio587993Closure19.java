package com.peldeRa;

import android.widget.Toast;

/**
	 * Display failure to load and show track info.
	 */
	final class Audio587993Closure19 implements Runnable {

        final Audio587993 this$0;

		Audio587993Closure19(Audio587993 audio587993) {
            this$0 = audio587993;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
