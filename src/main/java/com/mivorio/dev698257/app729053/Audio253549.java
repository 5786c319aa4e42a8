/*
 * Gives SoundScreen this screen's id, manager class, playlist access through that manager, title,
 * row layout and track array ids. It also builds the callbacks that show a track's info or report
 * a failure to fetch it.
 */
package com.mivorio.dev698257.app729053;

/**
 * A sound screen of the app's template, whose playlist expands through its manager; its track info callbacks are TrackInfoResultListener, TrackInfoMetadataCallback, ShowTrackInfoTask, TrackInfoErrorTask.
 */
public class Audio253549 extends SoundScreen {
    @Override
    String screenId() {
        return "Audio253549";
    }

    @Override
    Class<?> managerClass() {
        return Audio253549_PlaylistManager.class;
    }

    @Override
    Playlist managerPlaylist() {
        // Reading and replacing the playlist both go through static calls on the manager class.
        return Audio253549_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio253549_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio253549_PlaylistManager.readStatus(this);
    }

    @Override
    int titleRes() {
        return R.string.Audio253549_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio253549;
    }

    @Override
    int[] trackArrays() {
        // The four array ids must be in the order files, titles, descriptions, types, matching the
        // other screens.
        return new int[] {R.array.Audio253549_track_files, R.array.Audio253549_track_titles,
                R.array.Audio253549_track_descriptions, R.array.Audio253549_track_types};
    }

    @Override
    MetadataFetchTask.OnResultListener streamInfoListener(AudioItem item) {
        // Each call creates a new listener tied to this screen and the item asked about.
        return new TrackInfoResultListener(this, item);
    }

    @Override
    MetadataCallback tagsCallback(AudioItem item) {
        return new TrackInfoMetadataCallback(this, item);
    }

    @Override
    Runnable tagsFallback(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable failureToast() {
        // The failure runnable takes only the screen, not an item.
        return new TrackInfoErrorTask(this);
    }
}
