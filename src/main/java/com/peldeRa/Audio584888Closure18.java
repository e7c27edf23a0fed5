package com.peldeRa;

final class Audio584888Closure18 implements Runnable
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888Closure18(Audio584888 audio, AudioItem audiolist) {
		outer = audio;
		item = audiolist;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio584888.access$4500(outer);
		Audio584888.access$4700(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.extraInfo = "";
		outer.location = item.description;
		Audio584888.access$4300(outer);
		outer.detailsReady = true;
		outer.showDialog(2);
	}
}
