/*
 * Shows dialog 2 for an AudioItem without any tag lookup: only the title and description come from
 * the item, the other track fields are blanked, scrolling restarts at the top, and the pending
 * task and item are cleared.
 */
package com.peldeRa;

	final class Audio584886TrackInfoWithoutTags implements Runnable {
		final Audio584886 outer;
		final AudioItem item;
		Audio584886TrackInfoWithoutTags(Audio584886 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			
			outer.metadataTask = null;
			outer.trackInfoItem = null;
			
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			
			outer.trackInfoScrollY = 0;
			
			outer.trackInfoShowing = true;
			outer.showDialog(2);
		}		
	}
