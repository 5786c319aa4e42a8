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
    this.audio.removeDialog(3);
    // Closes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
