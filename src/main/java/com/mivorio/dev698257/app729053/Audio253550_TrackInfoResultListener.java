/*
 * Passes the outcome of a MetadataFetchTask to Audio253550. A result goes to showTrackInfo with
 * the item captured at construction, and the message of selected error codes is kept in
 * lastErrorHtml.
 */
package com.mivorio.dev698257.app729053;

final class Audio253550_TrackInfoResultListener
  implements MetadataFetchTask.OnResultListener
{
  final Audio253550 audio;
  final AudioItem item;

  Audio253550_TrackInfoResultListener(Audio253550 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    // The result is handed over unchanged, even if it is null. showTrackInfo decides how to
    // display it.
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only connection and parse errors keep the message as lastErrorHtml; others are ignored.
    switch (code)
    {
    default:
      return;
    case MetadataFetchTask.ERROR_CONNECTION:
    case MetadataFetchTask.ERROR_UNPARSABLE:
    }
    this.audio.lastErrorHtml = message;
  }
}
