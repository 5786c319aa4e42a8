/*
 * Runs the shared PlaylistManagerCases against Audio253500_PlaylistManager, giving it the screen
 * name, the service class, the static playlist getter and setter, the status lookup and a count of
 * four tracks. It adds checks that expansion yields the named tracks and the screen's broadcast,
 * that an old saved file loads as STALE, and that a missing file gives NOT_FOUND.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253500_PlaylistManagerTest extends PlaylistManagerCases {
    @Override
    String screen() {
        return "Audio253500";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio253500_PlaylistManager.class;
    }

    @Override
    void seed(Playlist playlist) {
        Audio253500_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Playlist current() {
        return Audio253500_PlaylistManager.getPlaylist();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audio253500_PlaylistManager.getStatus(context);
    }

    @Override
    int trackCount() {
        return 4;
    }

    @Test
    public void theListEntryExpandsIntoItsTracks() throws Exception {
        expand();
        // Positions 2 and 3 are the third and fourth of the four tracks, in the same order as the
        // screen's titles.
        assertEquals("Gong", current().getItem(2).title);
        assertEquals("Horn", current().getItem(3).title);
        assertEquals("Audio253500", current().folder);
        // The first broadcast of an expansion carries the P prefix and this screen's own action
        // name.
        assertEquals(P + "Audio253500.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aFilePastItsMaximumAgeIsStale() throws Exception {
        expand();
        File file = new File(app.getFilesDir(), "Audio253500_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 hours (90,000,000 ms). The LOAD that follows must then
        // report STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reason the load failed travels as the status extra on the last broadcast sent.
        assertEquals("STALE", sent.get(sent.size() - 1).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void noFileIsNotFound() throws Exception {
        // No expand() runs first, and seed(null) clears the held playlist, so LOAD finds no file
        // and the playlist stays null.
        seed(null);
        handle(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, status(app));
        assertNull(current());
    }
}
