/*
 * Handles a finished track info lookup for one AudioItem: it removes dialog 3, clears the pending
 * metadataTask, fills the outer object's track fields from the item and the TrackInfo, and then
 * shows dialog 2 scrolled to the top.
 */
package com.peldeRa;

	final class Audio584886TrackInfoListener implements TrackInfoListener {
		final Audio584886 outer;
		final AudioItem item;
		Audio584886TrackInfoListener(Audio584886 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.metadataTask = null;
			
			outer.trackTitle = item.title;
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackYear = trackInfo.year;
			} else {			
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			
			outer.trackInfoScrollY = 0;
			outer.trackInfoShowing = true;
			
			outer.trackInfoItem = null;
			outer.showDialog(2);
		}
	}
