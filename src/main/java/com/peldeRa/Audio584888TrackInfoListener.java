/*
 * Fills the outer activity's track-info fields from a TrackInfo result, then shows dialog 2.
 */
package com.peldeRa;

final class Audio584888TrackInfoListener implements TrackInfoListener
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888TrackInfoListener(Audio584888 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre blank and the title
		// and description taken from the item.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoGenre = info.genre;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll is reset to 0 so each new info view opens at the top.
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
