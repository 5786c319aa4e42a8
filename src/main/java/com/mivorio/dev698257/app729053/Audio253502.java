/*
 * Supplies the shared SoundScreen with everything this screen owns: its id, its manager class, the
 * playlist and status that manager holds, its title and row layout, the resource ids of its track
 * arrays, and factories for its track info callbacks.
 */
package com.mivorio.dev698257.app729053;

/**
 * A sound screen of the app's template with a fixed playlist; its track info callbacks are
 * Audio253502_TrackInfoResultListener, Audio253502_TrackInfoMetadataCallback,
 * Audio253502_ShowTrackInfoRunnable, Audio253502_TrackInfoErrorRunnable.
 */
public class Audio253502 extends SoundScreen {
    @Override
    String screenId() {
        return "Audio253502";
    }

    @Override
    Class<?> managerClass() {
        return Audio253502_PlaylistManager.class;
    }

    @Override
    Playlist managerPlaylist() {
        // The playlist is read from and written to the manager class through static calls, not
        // kept in this activity.
        return Audio253502_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio253502_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus managerStatus() {
        // The status is read through the manager, with this activity passed as the context.
        return Audio253502_PlaylistManager.readStatus(this);
    }

    @Override
    int titleRes() {
        return R.string.Audio253502_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio253502;
    }

    @Override
    int[] trackArrays() {
        // The array ids are given as files, titles, descriptions, types, the same order every
        // screen here uses.
        return new int[] {R.array.Audio253502_track_files, R.array.Audio253502_track_titles,
                R.array.Audio253502_track_descriptions, R.array.Audio253502_track_types};
    }

    @Override
    MetadataFetchTask.OnResultListener streamInfoListener(AudioItem item) {
        // Each factory builds a new callback bound to this screen and, where given, to the item
        // whose info is being fetched.
        return new Audio253502_TrackInfoResultListener(this, item);
    }

    @Override
    MetadataCallback tagsCallback(AudioItem item) {
        return new Audio253502_TrackInfoMetadataCallback(this, item);
    }

    @Override
    Runnable tagsFallback(AudioItem item) {
        return new Audio253502_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable failureToast() {
        return new Audio253502_TrackInfoErrorRunnable(this);
    }
}
