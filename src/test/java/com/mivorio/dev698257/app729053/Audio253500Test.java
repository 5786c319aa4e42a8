/*
 * Runs the shared ExpandableScreenCases against the Audio253500 screen, giving it the screen
 * class, its four track titles, its first asset and its manager's status. It adds a launcher check
 * and three track-info checks on a live stream. Those tests first save a playlist whose second row
 * is a stream pointing at a local TestServer, then open the row menu on that row.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio253500Test extends ExpandableScreenCases<Audio253500> {
    @Override
    Class<Audio253500> screenClass() {
        return Audio253500.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Bell", "Chime", "Gong", "Horn"};
    }

    @Override
    String firstAsset() {
        return "Audio253500/bell.wav";
    }

    @Override
    PlaylistStatus managerStatus(ContextWrapper context) {
        return Audio253500_PlaylistManager.getStatus(context);
    }

    /** Saves the screen's playlist file with a live stream at the end, as the app saves it. */
    private void savePlaylistWithStream(String url) throws Exception {
        // The arrays are parallel, one position per track: the bell asset sits at position 0 and
        // the stream at position 1 with kind "live", which is why the tests below pick row 1.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio253500/playlist_729053_698257_253500", null);
        expander.addTracks(new String[] {"bell.wav", url}, new String[] {"Bell", "Radio"}, new String[] {"", "On air"},
                new String[] {"asset", "live"});
        // Uses the same file name that the playlist manager tests read and write in the app's
        // files.
        new Playlist.PlaylistLoader(expander.build()).save(device.app, "Audio253500_playlist.json");
    }

    @Test
    public void theLauncherListsTheScreenAndTheStoreLink() {
        open();
        ListView launcherList = device.launcher.findViewById(android.R.id.list);
        assertEquals("Bells and Tones", launcherList.getItemAtPosition(0));
        // The last launcher item is the store link, and clicking it starts an activity whose data
        // is the market URI.
        shadowOf(launcherList).performItemClick(launcherList.getCount() - 1);
        assertEquals("market://details?id=com.mivorio.dev698257.app729053",
                shadowOf(device.launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The fields follow TrackInfo2's constructor order. Here that gives current 12, online 1,
        // peak 40, max 100, unique 30, bitrate 128 and name "Evening News", so the listeners line
        // is checked with 12 and 30 and the bitrate line with 128.
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<body>12,1,40,100,30,128,Evening News</body>")) {
            savePlaylistWithStream(server.url("/stream"));
            open();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            assertTrue(dialogText(R.id.title_text).endsWith("Evening News"));
            String status = dialogText(R.id.shoutcast_text);
            assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 30)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void aFailedStreamLookupIsNotAskedAgain() throws Exception {
        // The body has no comma list, so the dialog keeps the playlist title "Radio" and hides
        // shoutcast_text.
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html>Not found</html>")) {
            savePlaylistWithStream(server.url("/stream"));
            open();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            // The second menu pick leaves the request count at 1, so the failed answer is reused
            // rather than fetched again.
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void cancellingTheWaitDialogStopsTheLookup() throws Exception {
        // The answer is held back until release is counted down, so the wait dialog is still
        // showing when the test cancels it.
        try (TestServer server = new TestServer().serveSlowly("/7.html", "12,1,40,100,30,128,Late".getBytes())) {
            savePlaylistWithStream(server.url("/stream"));
            open();
            ShadowPausedAsyncTask.reset();
            pickFromRowMenu(1, R.string.audio_context_menu_track_info);
            Dialog wait = ShadowDialog.getLatestDialog();
            wait.cancel();
            server.release.countDown();
            // Gives the late answer time to arrive before device.run(). The dialog being checked
            // at the end must still be the cancelled wait dialog, and no track-info dialog may
            // have opened after it.
            Thread.sleep(300);
            device.run();
            assertFalse(wait.isShowing());
            assertFalse(screen.showingTrackInfo);
            assertEquals(wait, ShadowDialog.getLatestDialog());
        }
    }
}
