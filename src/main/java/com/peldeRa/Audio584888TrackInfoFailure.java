/*
 * Closes dialog 3 on the outer activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.peldeRa;

import android.widget.Toast;

final class Audio584888TrackInfoFailure implements Runnable
{
	final Audio584888 outer;

	Audio584888TrackInfoFailure(Audio584888 audio) {
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
