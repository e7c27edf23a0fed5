/*
 * Receives the result of an online metadata lookup for one AudioItem: stream info goes to the
 * outer object's showTrackInfo, and error codes -3 or -1 record the source in lastSource.
 */
package com.peldeRa;

	final class Audio584886StreamInfoListener implements OnlineMetadataTask.Listener {
		final Audio584886 outer;
		final AudioItem item;
		Audio584886StreamInfoListener(Audio584886 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			outer.showTrackInfo(item, streamInfo);
		}
		
		@Override
		public final void onError(String source, int code) {
			if (code == -3 || code == -1) {
				outer.lastSource = source;
			}
		}
	}
