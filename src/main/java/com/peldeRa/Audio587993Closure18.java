package com.peldeRa;

/**
	 * Shows track info using only the item's title and description.
	 */
	final class Audio587993Closure18 implements Runnable {
        final Audio587993 this$0;
        final AudioItem val$item;

		Audio587993Closure18(Audio587993 parent, AudioItem item) {
            this$0 = parent;
            val$item = item;
		}

        @Override
        public final void run() {
            this$0.removeDialog(3);
            Audio587993.access$4500(this$0);
            Audio587993.access$4700(this$0);
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio587993.access$4300(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
	}
