package com.peldeRa;

final class Audio584888TrackInfoWithoutTags implements Runnable
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888TrackInfoWithoutTags(Audio584888 audio, AudioItem audiolist) {
		outer = audio;
		item = audiolist;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoItem = null;
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.extraInfo = "";
		outer.location = item.description;
		outer.trackInfoScrollY = 0;
		outer.detailsReady = true;
		outer.showDialog(2);
	}
}
