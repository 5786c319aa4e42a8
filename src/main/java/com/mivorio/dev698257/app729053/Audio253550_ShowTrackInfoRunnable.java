/*
 * Shows the track-info dialog using only the item's title and description. It closes the progress
 * dialog, empties the artist, album, year and shoutcast fields, then sets showingTrackInfo and
 * opens _DIALOG_TRACK_INFO.
 */
package com.mivorio.dev698257.app729053;

final class Audio253550_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio253550 audio;
  final AudioItem item;

  Audio253550_ShowTrackInfoRunnable(Audio253550 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio253550._DIALOG_GETTING_TRACK_INFO);
    this.audio.hideRefreshAction();
    this.audio.getSavedShuffleMode();
    this.audio.trackInfoTitle = this.item.title;
    // These fields are cleared so that values from a previously shown track do not appear in the
    // dialog.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.setupTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio253550._DIALOG_TRACK_INFO);
  }
}
