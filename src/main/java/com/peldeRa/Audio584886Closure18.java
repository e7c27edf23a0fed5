package com.peldeRa;

	final class Audio584886Closure18 implements Runnable {
		final Audio584886 outer;
		final AudioItem item;
		Audio584886Closure18(Audio584886 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			
			Audio584886.access$4500(outer);
			Audio584886.access$4700(outer);
			
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			
			Audio584886.access$4300(outer);
			
			outer.trackInfoShowing = true;
			outer.showDialog(2);
		}		
	}
