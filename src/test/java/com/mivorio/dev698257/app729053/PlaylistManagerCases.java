/*
 * Shared tests for a screen's playlist manager, an IntentService that a subclass names along with
 * the screen and the calls that seed and read the manager's playlist. The manager is built by
 * Robolectric before each test, and its protected onHandleIntent is called through reflection, so
 * each intent is handled on the test thread before the assertions run. Results are read from the
 * last broadcast action and from the manager's status. Actions and extras are named from the
 * package prefix P and the screen name, and expand fills the playlist from the screen's four track
 * arrays and asks for a save.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A screen's playlist manager driven through its own intents: expand, save, load and cancel. */
abstract class PlaylistManagerCases {
    static final String P = "com.mivorio.dev698257.app729053.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before every test by createTheManager, so no cancel or playlist state carries over
     * between tests.
     */
    IntentService manager;

    /** The screen the manager belongs to, as in "Audio253546". */
    abstract String screen();

    abstract Class<? extends IntentService> managerClass();

    /** Hands the manager the playlist it works on, as the screen does. */
    abstract void seed(Playlist playlist);

    abstract Playlist current();

    abstract PlaylistStatus status(ContextWrapper context);

    /** The number of tracks the screen's arrays expand into. */
    abstract int trackCount();

    @Before
    public void createTheManager() {
        manager = Robolectric.buildService(managerClass()).create().get();
    }

    /**
     * For screen "Audio253546" and action "LOAD" this gives action P +
     * "Audio253546.PlaylistManager.action.LOAD" with file name "Audio253546_playlist.json"; the
     * extra's key holds no screen name.
     */
    Intent intent(String action) {
        return new Intent(P + screen() + ".PlaylistManager.action." + action)
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen() + "_playlist.json");
    }

    void handle(Intent intent) throws Exception {
        // onHandleIntent is protected; calling it directly skips IntentService's worker thread, so
        // the work is done when this returns.
        Method handle = managerClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
    }

    /**
     * Throws if no broadcast was sent. Strips the screen's broadcast prefix, so P +
     * "Audio253546.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P + screen() + ".PlaylistManager.broadcast.", "");
    }

    /**
     * Looks up an array such as "Audio253546_track_files"; getIdentifier returns 0 when there is
     * none.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(screen() + "_track_" + name, "array", app.getPackageName());
    }

    Intent expandIntent() {
        // No tracks are added here; the playlist only gets the id "<screen>/playlist" and waits
        // for EXPAND to fill it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = screen() + "/playlist";
        seed(expander.build());
        return intent("EXPAND");
    }

    void expand() throws Exception {
        handle(expandIntent()
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("files"))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("titles"))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"))
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandSavesAndTheFileLoadsBack() throws Exception {
        expand();
        Playlist expanded = current();
        assertEquals(trackCount(), expanded.size());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(new File(app.getFilesDir(), screen() + "_playlist.json").exists());
        // Clearing the manager's playlist makes LOAD rebuild it from the saved file instead of
        // keeping the expanded object.
        seed(null);
        handle(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status(app));
        assertTrue(expanded.isEqualTo(current()));
    }

    @Test
    public void aCancelledLoadReportsAnError() throws Exception {
        expand();
        // The cancel comes before the LOAD, which then reports ERROR and leaves the status at
        // CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        handle(intent("LOAD"));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(app));
    }

    @Test
    public void anExpandAfterACancelReportsOneCancelledError() throws Exception {
        // Cancelling before any work makes the next expand end with exactly one broadcast, ERROR,
        // and no PLAYLIST_SAVED.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        expand();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(app));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void anExpandWithoutItsArraysReportsAnError() throws Exception {
        // The intent carries none of the four array extras, so expanding fails with
        // ERROR_EXPANDING.
        handle(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(app));
        assertEquals("ERROR", lastBroadcast());
    }
}
