package com.peldeRa;

	final class Audio584886Closure17 implements TrackInfoListener {
		final Audio584886 outer;
		final AudioItem item;
		Audio584886Closure17(Audio584886 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			Audio584886.access$4500(outer);
			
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
			
			Audio584886.access$4300(outer);
			outer.trackInfoShowing = true;
			
			Audio584886.access$4700(outer);
			outer.showDialog(2);
		}
	}
