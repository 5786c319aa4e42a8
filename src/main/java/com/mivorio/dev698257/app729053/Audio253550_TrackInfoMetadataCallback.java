/*
 * Receives loaded metadata and fills the track-info fields of the Audio253550 instance. The title
 * and description come from the item, while artist, album and year come from the result. It then
 * opens the track-info dialog, the same way Audio253550_ShowTrackInfoRunnable does.
 */
package com.mivorio.dev698257.app729053;

final class Audio253550_TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio253550 audio;
  final AudioItem item;

  Audio253550_TrackInfoMetadataCallback(Audio253550 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio253550._DIALOG_GETTING_TRACK_INFO);
    this.audio.hideRefreshAction();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog. Artist, album and year are set to empty strings
    // instead of keeping earlier values.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.setupTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.getSavedShuffleMode();
    this.audio.showDialog(Audio253550._DIALOG_TRACK_INFO);
  }
}
