/*
 * Runs the shared PlaylistManagerCases against Audio253550_PlaylistManager. Each hook forwards to
 * a static method of that manager: seed stores the playlist with setPlaylist, current reads it
 * back with getPlaylist, and status calls getStatus on the given context. trackCount sets the
 * expected length at four.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253550_PlaylistManagerTest extends PlaylistManagerCases {
    @Override
    String screen() {
        return "Audio253550";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio253550_PlaylistManager.class;
    }

    @Override
    void seed(Playlist playlist) {
        Audio253550_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Playlist current() {
        return Audio253550_PlaylistManager.getPlaylist();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audio253550_PlaylistManager.getStatus(context);
    }

    @Override
    int trackCount() {
        return 4;
    }
}
