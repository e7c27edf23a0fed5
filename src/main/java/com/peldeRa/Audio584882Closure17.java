package com.peldeRa;

final class Audio584882Closure17
  implements TrackInfoListener
{
  final Audio584882 activity;
  final AudioItem item;
  
  Audio584882Closure17(Audio584882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio584882.access$4500(this.activity);
    String title = this.item.title;
    this.activity.trackInfoTitle = title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio584882.access$4300(this.activity);
    this.activity.trackInfoShowing = true;
    Audio584882.access$4700(this.activity);
    this.activity.showDialog(2);
  }
}
