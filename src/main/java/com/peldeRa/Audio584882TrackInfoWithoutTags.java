/*
 * Runnable that shows track info for an item without tag data. It removes dialog 3, clears the
 * metadata task, takes the title and description from the item, sets the other fields to empty
 * strings, resets the scroll position, and shows dialog 2.
 */
package com.peldeRa;

final class Audio584882TrackInfoWithoutTags implements Runnable
{
  final Audio584882 activity;
  final AudioItem item;
  
  Audio584882TrackInfoWithoutTags(Audio584882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
