package com.peldeRa;

final class Audio584888TrackInfoListener implements TrackInfoListener
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888TrackInfoListener(Audio584888 audio, AudioItem audiolist) {
		outer = audio;
		item = audiolist;
	}

	@Override
	public final void onTrackInfo(TrackInfo tracktag) {
		outer.removeDialog(3);
		outer.metadataTask = null;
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
		outer.trackInfoScrollY = 0;
		outer.detailsReady = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
