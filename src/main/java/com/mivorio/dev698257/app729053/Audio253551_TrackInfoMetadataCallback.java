/*
 * Fills the owner's track-info fields for one audio item when metadata arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the metadata, or are set to empty strings when it is null. The shoutcast field is
 * always cleared, and the playlist view is refreshed before the dialog opens.
 */
package com.mivorio.dev698257.app729053;

/*
 * Shows the track info dialog once the track info has been received.
 */
final class Audio253551_TrackInfoMetadataCallback
    implements MetadataCallback
{
    final Audio253551 owner;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshButton();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.loadShuffleMode();
        owner.showDialog(2);
    }

    Audio253551_TrackInfoMetadataCallback(Audio253551 audio253551, AudioItem audioitem)
    {
        owner = audio253551;
        item = audioitem;
    }
}
