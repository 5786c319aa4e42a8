/*
 * Runnable that closes the track info wait dialog, stops the refresh animation and opens the track
 * info dialog for one item. It uses only the item's title and description.
 */
package com.mivorio.dev698257.app729053;

final class Audio253500_ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio253500 owner;
    
    Audio253500_ShowTrackInfoRunnable(Audio253500 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(Audio253500.TRACK_INFO_WAIT_DIALOG);
    	owner.stopRefreshAnimation();
    	owner.loadShuffleMode();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked before refreshTrackList and showDialog
        // run.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio253500.TRACK_INFO_DIALOG);
    }
}
