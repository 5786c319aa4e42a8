/*
 * Closes the "getting track info" progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class Audio253550_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio253550 audio;

  Audio253550_TrackInfoErrorRunnable(Audio253550 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio253550._DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
