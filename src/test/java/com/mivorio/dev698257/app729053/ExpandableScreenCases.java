package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What a user does on a sound screen whose playlist expands through its manager. */
abstract class ExpandableScreenCases<T extends MivorioActivity> extends SoundScreenCases<T> {
    /** The screen's manager's status, as the screen reads it. */
    abstract PlaylistStatus managerStatus(ContextWrapper context);

    @Test
    public void refreshExpandsAgainWithTheSpinnerShown() {
        open();
        assertEquals(PlaylistStatus.SAVED, managerStatus(screen));
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        ShadowLooper.idleMainLooper();
        // An action view on the refresh item is the spinner, and it stays until the manager's
        // service has run.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        device.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(titles().length, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, managerStatus(screen));
    }

    @Test
    public void comingBackLoadsTheSavedPlaylistAgain() {
        open();
        device.screen.pause().stop();
        device.run();
        assertEquals(PlaylistStatus.SAVED, managerStatus(screen));
        device.screen.restart();
        // Restarting the screen must ask the manager to load the saved playlist.
        assertTrue(shadowOf(device.app).getNextStartedService().getAction().endsWith(".PlaylistManager.action.LOAD"));
    }

    @Test
    public void aScreenRecreatedWhileTrackInfoWaitsStillShowsIt() {
        open();
        // An executor that drops its tasks keeps the track info task waiting, so the recreate
        // happens while it waits.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Media.runTasksAtOnce();
        device.screen.recreate();
        // Robolectric keeps no managed dialogs, so the wait dialog is shown again as the
        // platform restores it, before the saved playlist has loaded.
        device.screen.get().showDialog(3);
        device.run();
        assertEquals(titles()[0], dialogText(R.id.title_text));
    }
}
