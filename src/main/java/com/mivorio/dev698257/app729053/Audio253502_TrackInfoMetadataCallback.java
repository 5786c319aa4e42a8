/*
 * Metadata callback for an Audio253502 screen that hides the refresh action, fills its track info
 * fields and opens the track info dialog. The dialog ids come from SoundScreen constants.
 */
package com.mivorio.dev698257.app729053;

final class Audio253502_TrackInfoMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Audio253502 owner;
    
    Audio253502_TrackInfoMetadataCallback(Audio253502 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
    	owner.removeDialog(SoundScreen.TRACK_INFO_WAIT_DIALOG);
    	owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and year; the title
        // and description always come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
        owner.getShuffleMode();
        owner.showDialog(SoundScreen.TRACK_INFO_DIALOG);
    }
}
