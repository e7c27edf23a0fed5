/*
 * A Runnable that removes dialog 3 on the outer object and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.peldeRa;

import android.widget.Toast;

	final class Audio584886TrackInfoFailure implements Runnable {
		final Audio584886 outer;
		Audio584886TrackInfoFailure (Audio584886 outer) {
			this.outer = outer;
		}
		
		@Override
		public final void run() {				
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}		
	}
