package com.mivorio.dev698257.app729053;

/**
 * A sound screen of the app's template with a fixed playlist; its track info callbacks are Audio253502$16, Audio253502$17, Audio253502$18, Audio253502$19.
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
        return Audio253502_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio253502_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus managerStatus() {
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
        return new int[] {R.array.Audio253502_track_files, R.array.Audio253502_track_titles,
                R.array.Audio253502_track_descriptions, R.array.Audio253502_track_types};
    }

    @Override
    MetadataFetchTask.OnResultListener streamInfoListener(AudioItem item) {
        return new Audio253502$16(this, item);
    }

    @Override
    MetadataCallback tagsCallback(AudioItem item) {
        return new Audio253502$17(this, item);
    }

    @Override
    Runnable tagsFallback(AudioItem item) {
        return new Audio253502$18(this, item);
    }

    @Override
    Runnable failureToast() {
        return new Audio253502$19(this);
    }
}
