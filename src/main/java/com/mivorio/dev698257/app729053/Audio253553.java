/*
 * Adapts SoundScreen to this screen's playlist manager, strings, layout and track arrays, and
 * defines two of its own track info callbacks inline. The metadata callback fills the screen's
 * track info fields and opens the info dialog. The fetch listener stores the response of certain
 * failed fetches on the screen and hands any fetched info to showTrackInfo.
 */
package com.mivorio.dev698257.app729053;

/**
 * A sound screen of the app's template with a fixed playlist; its track info callbacks are TrackInfoResultListener, TrackInfoMetadataCallback, ShowTrackInfoRunnable, ShowUnableToastRunnable.
 */
public class Audio253553 extends SoundScreen {
    @Override
    String screenId() {
        return "Audio253553";
    }

    @Override
    Class<?> managerClass() {
        return Audio253553_PlaylistManager.class;
    }

    @Override
    Playlist managerPlaylist() {
        return Audio253553_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio253553_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio253553_PlaylistManager.readStatus(this);
    }

    @Override
    int titleRes() {
        return R.string.Audio253553_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio253553;
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio253553_track_files, R.array.Audio253553_track_titles,
                R.array.Audio253553_track_descriptions, R.array.Audio253553_track_types};
    }

    @Override
    MetadataFetchTask.OnResultListener streamInfoListener(AudioItem item) {
        // This resolves to the nested TrackInfoResultListener below, as does tagsCallback to the
        // nested TrackInfoMetadataCallback.
        return new TrackInfoResultListener(this, item);
    }

    @Override
    MetadataCallback tagsCallback(AudioItem item) {
        return new TrackInfoMetadataCallback(this, item);
    }

    @Override
    Runnable tagsFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable failureToast() {
        return new ShowUnableToastRunnable(this);
    }

    /**
     * Run once a track's tags have been read. It closes the wait dialog, fills the owner's track
     * info fields from the item and the tags, and opens the track info dialog.
     */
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
      public final void onMetadataLoaded(TrackInfo trackInfo)
      {
        // The wait dialog and the refresh action are cleared before any field is set, whatever the
        // result.
        this.owner.removeDialog(TRACK_INFO_WAIT_DIALOG);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        // With null tags, artist, album and year are set to empty strings rather than kept from
        // the track shown before. Title and description always come from the item itself.
        if (trackInfo != null)
        {
          this.owner.trackInfoArtist = trackInfo.artist;
          this.owner.trackInfoAlbum = trackInfo.album;
          this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistView();
        // Every field and the showingTrackInfo flag are set before showDialog, which comes last,
        // so the dialog opens with this item's values in place.
        this.owner.showingTrackInfo = true;
        this.owner.getShuffleMode();
        this.owner.showDialog(TRACK_INFO_DIALOG);
      }
    }

    /**
     * Stores the response of a failed fetch on the owner for connection and parse errors only; any
     * other code is ignored.
     */
    final class TrackInfoResultListener implements MetadataFetchTask.OnResultListener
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
        case MetadataFetchTask.ERROR_UNPARSABLE:
        case MetadataFetchTask.ERROR_CONNECTION:
          // Only the two listed codes store the response on the owner. Any other code leaves
          // lastBadHtml as it was.
          this.owner.lastBadHtml = response;
          break;
        default:
          break;
        }
      }
  
      @Override
      public final void onResult(TrackInfo2 trackInfo)
      {
        // A successful fetch is handed to the owner's showTrackInfo together with the item it was
        // started for.
        this.owner.showTrackInfo(this.item, trackInfo);
      }
    }
}
