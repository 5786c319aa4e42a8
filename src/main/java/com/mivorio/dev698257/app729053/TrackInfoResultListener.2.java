package com.mivorio.dev698257.app729053;

/**
 * Stores the raw response from a failed fetch on the owner for error codes -3 and -1 only; any
 * other code is ignored.
 */
final class TrackInfoResultListener implements MetadataFetchTask.Callback
{
  final Audio253553 owner;
  final AudioItem item;
  
  TrackInfoResultListener(Audio253553 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String response, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = response;
      break;
    default:
      break;
    }
  }
  
  @Override
  public final void onResult(FetchedTrackInfo trackInfo)
  {
    // A successful result is handed back to the owner together with the item it was requested for.
    Audio253553.access$3100(this.owner, this.item, trackInfo);
  }
}
