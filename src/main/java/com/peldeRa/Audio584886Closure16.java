package com.peldeRa;

	final class Audio584886Closure16 implements OnlineMetadataTask.Listener {
		final Audio584886 outer;
		final AudioItem item;
		Audio584886Closure16(Audio584886 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			Audio584886.access$2900(outer, item, streamInfo);
		}
		
		@Override
		public final void onError(String errMsg, int httpStatus) {
			if (httpStatus == -3 || httpStatus == -1) {
				outer.metadataError = errMsg;
			}
		}
	}
