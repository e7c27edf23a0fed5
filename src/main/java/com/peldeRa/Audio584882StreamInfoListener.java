/*
 * Receives the results of an online metadata lookup for one item: stream info is shown on the
 * activity, and on error code -3 or -1 the source is recorded on the activity.
 */
package com.peldeRa;

final class Audio584882StreamInfoListener implements OnlineMetadataTask.Listener
{
  final Audio584882 activity;
  final AudioItem item;
  
  Audio584882StreamInfoListener(Audio584882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String source, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.activity.lastSource = source;
    }
  }
}
