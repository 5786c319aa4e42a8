/*
 * Runs the shared PlaylistManagerCases against Audio268365_PlaylistManager. Each hook forwards to
 * a static method of that manager: seed stores the playlist with setCurrentPlaylist, current reads
 * it back, and status calls getStatus on the given context. trackCount sets the expected length at
 * four.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio268365_PlaylistManagerTest extends PlaylistManagerCases {
    @Override
    String screen() {
        return "Audio268365";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio268365_PlaylistManager.class;
    }

    @Override
    void seed(Playlist playlist) {
        Audio268365_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist current() {
        return Audio268365_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audio268365_PlaylistManager.getStatus(context);
    }

    @Override
    int trackCount() {
        return 4;
    }
}
