/*
 * Runs the shared PlaylistManagerCases against Audio253556_PlaylistManager. Each hook forwards to
 * a static method of that manager: seed stores the playlist with setCurrentPlaylist, current reads
 * it back, and status calls readStatus on the given context. trackCount sets the expected length
 * at four.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253556_PlaylistManagerTest extends PlaylistManagerCases {
    @Override
    String screen() {
        return "Audio253556";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio253556_PlaylistManager.class;
    }

    @Override
    void seed(Playlist playlist) {
        Audio253556_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist current() {
        return Audio253556_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audio253556_PlaylistManager.readStatus(context);
    }

    @Override
    int trackCount() {
        return 4;
    }
}
