/*
 * Listener that, once track metadata arrives, clears the activity's pending task and item, copies
 * the item's title and description plus the metadata into the activity's track-info fields, resets
 * the scroll to the top and swaps dialog 3 for dialog 2.
 */
package com.peldeRa;

/**
 * Displays track info once the track metadata has been loaded.
 */
final class Audio587993TrackInfoListener implements TrackInfoListener {
    final Audio587993 activity;
    final AudioItem item;

    Audio587993TrackInfoListener(Audio587993 parent, AudioItem item) {
        activity = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
