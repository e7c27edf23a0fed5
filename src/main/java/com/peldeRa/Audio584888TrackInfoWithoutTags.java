/*
 * Shows track info from the item alone: closes dialog 3, sets the title and description, blanks
 * the tag fields, resets scroll to 0 and opens dialog 2.
 */
package com.peldeRa;

final class Audio584888TrackInfoWithoutTags implements Runnable
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888TrackInfoWithoutTags(Audio584888 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
