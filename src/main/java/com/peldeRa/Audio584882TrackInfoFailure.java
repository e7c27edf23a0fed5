/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.peldeRa;

import android.widget.Toast;

final class Audio584882TrackInfoFailure
  implements Runnable
{
  final Audio584882 activity;
  
  Audio584882TrackInfoFailure(Audio584882 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
