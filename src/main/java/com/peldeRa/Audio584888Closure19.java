package com.peldeRa;

import android.widget.Toast;

final class Audio584888Closure19 implements Runnable
{
	final Audio584888 outer;

	Audio584888Closure19(Audio584888 audio) {
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
