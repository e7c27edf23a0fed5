/*
 * Handles a finished track info lookup for one item. It removes dialog 3, clears the activity's
 * metadata task, fills the activity's track info fields from the item and the result, resets the
 * scroll position, and then shows dialog 2.
 */
package com.peldeRa;

final class Audio584882TrackInfoListener
  implements TrackInfoListener
{
  final Audio584882 activity;
  final AudioItem item;
  
  Audio584882TrackInfoListener(Audio584882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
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
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
