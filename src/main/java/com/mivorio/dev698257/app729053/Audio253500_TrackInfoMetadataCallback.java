/*
 * Metadata callback that closes the wait dialog, fills the owner's track info fields and then
 * opens the track info dialog. Title and description always come from the audio item.
 */
package com.mivorio.dev698257.app729053;

final class Audio253500_TrackInfoMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Audio253500 owner;
    
    Audio253500_TrackInfoMetadataCallback(Audio253500 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
    	owner.removeDialog(Audio253500.TRACK_INFO_WAIT_DIALOG);
    	owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings.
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
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        // loadShuffleMode runs after refreshTrackList here, whereas the show runnable calls it
        // before.
        owner.loadShuffleMode();
        owner.showDialog(Audio253500.TRACK_INFO_DIALOG);
    }
}
