package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio253500_PlaylistManagerTest {
    static final String P = "com.mivorio.dev698257.app729053.";
    static final String FILE = "Audio253500_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio253500_PlaylistManager manager =
            Robolectric.buildService(Audio253500_PlaylistManager.class).create().get();

    private Intent intent(String action) {
        return new Intent(P + "Audio253500.PlaylistManager.action." + action)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private String lastBroadcast() {
        List<Intent> sent = broadcasts();
        return sent.get(sent.size() - 1).getAction().replace(P + "Audio253500.PlaylistManager.broadcast.", "");
    }

    private void expand() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.playlistId = "Audio253500/playlist_729053_698257_253500";
        Audio253500_PlaylistManager.setPlaylist(seed.build());
        manager.onHandleIntent(intent("EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio253500_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253500_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253500_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253500_track_types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        expand();
        Playlist expanded = Audio253500_PlaylistManager.getPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Gong", expanded.getItem(2).title);
        assertEquals("Horn", expanded.getItem(3).title);
        assertEquals("Audio253500", expanded.folder);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(P + "Audio253500.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts().get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio253500_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFreshFileLoads() {
        expand();
        Playlist expanded = Audio253500_PlaylistManager.getPlaylist();
        Audio253500_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio253500_PlaylistManager.getStatus(app));
        assertTrue(expanded.isEqualTo(Audio253500_PlaylistManager.getPlaylist()));
    }

    @Test
    public void aFilePastItsMaximumAgeIsStale() throws Exception {
        expand();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts().get(broadcasts().size() - 1).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void noFileIsNotFound() {
        Audio253500_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio253500_PlaylistManager.getStatus(app));
        assertNull(Audio253500_PlaylistManager.getPlaylist());
    }

    @Test
    public void aCancelledLoadReportsAnError() {
        expand();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio253500_PlaylistManager.getStatus(app));
        assertFalse(Audio253500_PlaylistManager.isLoading(app));
    }
}
