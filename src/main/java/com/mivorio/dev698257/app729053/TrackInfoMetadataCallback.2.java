package com.mivorio.dev698257.app729053;

final class TrackInfoMetadataCallback implements MetadataCallback
{
  final Audio253553 owner;
  final AudioItem item;
  
  TrackInfoMetadataCallback(Audio253553 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    // Removes dialog 3 and then shows dialog 2 with the fetched fields.
    this.owner.removeDialog(3);
    Audio253553.access$5100(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Missing metadata blanks the fields, so values from the previously shown track do not carry
      // over.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio253553.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    Audio253553.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
