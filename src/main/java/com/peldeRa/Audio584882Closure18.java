package com.peldeRa;

final class Audio584882Closure18 implements Runnable
{
  final Audio584882 activity;
  final AudioItem item;
  
  Audio584882Closure18(Audio584882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio584882.access$4500(this.activity);
    Audio584882.access$4700(this.activity);
    String title = this.item.title;
    this.activity.trackInfoTitle = title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio584882.access$4300(this.activity);
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
