package com.peldeRa;

final class Audio584888Closure16 implements OnlineMetadataTask.Listener
{
	final Audio584888 outer;
	final AudioItem item;

	Audio584888Closure16(Audio584888 audio, AudioItem audiolist) {
		outer = audio;
		item = audiolist;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		Audio584888.access$2900(outer, item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			outer.errorMessage = s;
	}
}
