/*
 * Runnable that closes the track-info wait dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev698257.app729053;

import android.widget.Toast;

final class ShowUnableToastRunnable implements Runnable
{
  final Audio253553 owner;
  
  ShowUnableToastRunnable(Audio253553 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
