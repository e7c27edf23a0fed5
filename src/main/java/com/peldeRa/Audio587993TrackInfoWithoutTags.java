/*
 * Runnable that shows track info from the item alone. It dismisses dialog 3, clears the activity's
 * pending task and item, and blanks artist, album, year and shoutcast. It then resets the scroll
 * to the top and opens dialog 2, setting the same fields as the null-metadata path of
 * Audio587993TrackInfoListener.
 */
package com.peldeRa;

/**
	 * Shows track info using only the item's title and description.
	 */
	final class Audio587993TrackInfoWithoutTags implements Runnable {
        final Audio587993 activity;
        final AudioItem item;

		Audio587993TrackInfoWithoutTags(Audio587993 parent, AudioItem item) {
            activity = parent;
            this.item = item;
		}

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
	}
