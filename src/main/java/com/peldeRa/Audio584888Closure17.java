package com.peldeRa;

final class Audio584888Closure17 implements TrackInfoListener
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888Closure17(Audio584888 audio, AudioItem audiolist) {
		outer = audio;
		item = audiolist;
	}

	@Override
	public final void onTrackInfo(TrackInfo tracktag) {
		outer.removeDialog(3);
		Audio584888.access$4500(outer);
		outer.title = item.title;
		if(tracktag != null)
		{
			outer.artist = tracktag.artist;
			outer.album = tracktag.album;
			outer.genre = tracktag.genre;
		} else
		{
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.extraInfo = "";
		outer.location = item.description;
		Audio584888.access$4300(outer);
		outer.detailsReady = true;
		Audio584888.access$4700(outer);
		outer.showDialog(2);
	}
}
