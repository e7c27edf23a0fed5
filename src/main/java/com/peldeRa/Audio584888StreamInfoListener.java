/*
 * Forwards results of an OnlineMetadataTask for one item to the outer activity, and records the
 * source in lastSource when the error code is -3 or -1.
 */
package com.peldeRa;

final class Audio584888StreamInfoListener implements OnlineMetadataTask.Listener
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888StreamInfoListener(Audio584888 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String source, int code)
	{
		if(code == -3 || code == -1)
			outer.lastSource = source;
	}
}
