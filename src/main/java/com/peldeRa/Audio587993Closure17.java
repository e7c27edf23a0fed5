package com.peldeRa;

/**
 * Displays track info once the track metadata has been loaded.
 */
final class Audio587993Closure17 implements TrackInfoListener {
    final Audio587993 this$0;
    final AudioItem val$item;

    Audio587993Closure17(Audio587993 parent, AudioItem item) {
        this$0 = parent;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audio587993.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio587993.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio587993.access$4700(this$0);
        this$0.showDialog(2);
    }
}
