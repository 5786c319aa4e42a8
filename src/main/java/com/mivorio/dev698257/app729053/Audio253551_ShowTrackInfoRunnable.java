/*
 * Runnable for an Audio253551 screen that removes the dialog with id 3 and hides the refresh
 * button. It blanks artist, album, year and shoutcast, refreshes the playlist view, marks info as
 * shown and opens dialog 2.
 */
package com.mivorio.dev698257.app729053;

/* Shows the track info dialog with only the item's own title and description */
final class Audio253551_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio253551 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshButton();
        owner.loadShuffleMode();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio253551_ShowTrackInfoRunnable(Audio253551 audio253551, AudioItem audioitem)
    {
        owner = audio253551;
        item = audioitem;
    }
}
