package com.peldeRa;

final class Audio584888StreamInfoListener implements OnlineMetadataTask.Listener
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888StreamInfoListener(Audio584888 audio, AudioItem audiolist) {
		outer = audio;
		item = audiolist;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		outer.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			outer.errorMessage = s;
	}
}
