/*
 * Runnable run with a host screen and a track: it closes the wait dialog, fills the track-info
 * fields from the track's title and description, clears the other fields, and then shows the
 * track-info dialog.
 */
package com.mivorio.dev698257.app729053;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio253553 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio253553 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
    this.owner.hideRefreshAction();
    this.owner.getShuffleMode();
    this.owner.trackInfoTitle = this.item.title;
    // Only the title and description come from the item, so these fields are cleared to avoid
    // showing values left over from an earlier track.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshPlaylistView();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(SoundScreen.TRACK_INFO_DIALOG);
  }
}
