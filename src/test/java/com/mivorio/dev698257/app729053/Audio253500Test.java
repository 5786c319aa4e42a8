package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio253500Test {
    private Device device;
    private Audio253500 screen;
    private RecyclerView list;

    @Before
    public void openFromTheLauncher() {
        Audio253500_PlaylistManager.setPlaylist(null);
        device = new Device();
    }

    private void open() {
        screen = device.open(Audio253500.class);
        list = screen.findViewById(R.id.recycler);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the menu entry with that title. */
    private void pickFromRowMenu(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Device.row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        device.run();
    }

    private TextView dialogText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Saves the screen's playlist file with a live stream at the end, as the app saves it. */
    private void savePlaylistWithStream(String url) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio253500/playlist_729053_698257_253500", null);
        expander.addTracks(new String[] {"bell.wav", url}, new String[] {"Bell", "Radio"}, new String[] {"", "On air"},
                new String[] {"asset", "live"});
        new Playlist.PlaylistLoader(expander.build()).save(device.app, "Audio253500_playlist.json");
    }

    @Test
    public void theLauncherListsTheScreenAndTheStoreLink() {
        open();
        ListView launcherList = device.launcher.findViewById(android.R.id.list);
        assertEquals("Bells and Tones", launcherList.getItemAtPosition(0));
        shadowOf(launcherList).performItemClick(launcherList.getCount() - 1);
        assertEquals("market://details?id=com.mivorio.dev698257.app729053",
                shadowOf(device.launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void itsTracksShowExpandedByItsManager() {
        open();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Horn", ((TextView) Device.row(list, 3).findViewById(R.id.title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio253500_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        Device.row(list, 1).performClick();
        device.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, Device.row(list, 1).findViewById(R.id.playing_indicator).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, device.player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Gong", device.player.getTrackTitle());
        click(R.id.prev);
        assertEquals("Chime", device.player.getTrackTitle());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, device.player.getPlaybackState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShown() {
        open();
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        ShadowLooper.idleMainLooper();
        assertNotNull(MenuItemCompat.getActionView(refresh));
        assertTrue(Audio253500_PlaylistManager.isExpanding(screen) || shadowOf(device.app).peekNextStartedService() != null);
        device.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio253500_PlaylistManager.getStatus(screen));
    }

    @Test
    public void upGoesBackToTheParent() {
        open();
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        Media.tag(Media.asset("Audio253500/bell.wav"), "Bell", "Ringer", "Sounds", "2020");
        open();
        pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Bell", dialogText(R.id.title_text).getText().toString());
        assertEquals("Ringer", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Sounds", dialogText(R.id.album_text).getText().toString());
        assertEquals("2020", dialogText(R.id.year_text).getText().toString());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<body>12,1,40,100,30,128,Evening News</body>")) {
            savePlaylistWithStream(server.url("/stream"));
            open();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("Evening News"));
            String status = dialogText(R.id.shoutcast_text).getText().toString();
            assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 30)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void aFailedStreamLookupIsNotAskedAgain() throws Exception {
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html>Not found</html>")) {
            savePlaylistWithStream(server.url("/stream"));
            open();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            ShadowDialog.getLatestDialog().cancel();
            device.run();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            assertEquals(1, server.requests.get());
            assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
            assertEquals("Radio", dialogText(R.id.title_text).getText().toString());
        }
    }

    @Test
    public void cancellingTheWaitDialogStopsTheLookup() throws Exception {
        try (TestServer server = new TestServer().serveSlowly("/7.html", "12,1,40,100,30,128,Late".getBytes())) {
            savePlaylistWithStream(server.url("/stream"));
            open();
            ShadowPausedAsyncTask.reset();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            Dialog wait = ShadowDialog.getLatestDialog();
            wait.cancel();
            server.release.countDown();
            Thread.sleep(300);
            device.run();
            assertFalse(wait.isShowing());
            assertFalse(screen.showingTrackInfo);
            assertEquals(wait, ShadowDialog.getLatestDialog());
        }
    }
}
