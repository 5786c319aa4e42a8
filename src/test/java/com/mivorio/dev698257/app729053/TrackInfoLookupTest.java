/*
 * Tests the background tasks that read track tags from an asset, a file path or a stream server's
 * status page, and the service that sets a ringtone. Before each test AsyncTask background work is
 * set to run at once, and idling the main looper then delivers results, so every result lands in
 * the results list. Tags reach the readers through Robolectric's media metadata shadow; the fetch
 * task is pointed at a TestServer, and the ringtone service is driven by calling onHandleIntent
 * directly and reading its last broadcast.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds TrackInfo or TrackInfo2 results, and for fetch errors a "url code" string, in the
     * order they arrive.
     */
    private final List<Object> results = new ArrayList<>();
    private final MetadataCallback callback = results::add;
    private final MetadataFetchTask.OnResultListener listener = new MetadataFetchTask.OnResultListener() {
        @Override
        public void onResult(TrackInfo2 result) {
            results.add(result);
        }

        @Override
        public void onError(String url, int error) {
            // Joins the URL and the code with a space, so a refused fetch adds the URL followed by
            // " -1".
            results.add(url + " " + error);
        }
    };

    @Before
    public void runTasksAtOnce() {
        Media.runTasksAtOnce();
    }

    @Test
    public void metadataTaskReadsAnAssetsTags() throws Exception {
        // Media.asset keys the slice by where it starts, so the descriptor opened next for the
        // same asset is matched to these tags.
        Media.tag(Media.asset("Audio253500/bell.wav"), "Bell", "Ringer", "Sounds", "2020");
        AssetFileDescriptor afd = app.getAssets().openFd("Audio253500/bell.wav");
        new MetadataTask(callback).execute(new AssetFileDescriptor[] {afd});
        // Delivers the result the background work posted to the main looper.
        ShadowLooper.idleMainLooper();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(List.of("Bell", "Ringer", "Sounds", "2020"), List.of(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void fileInfoTaskReadsAFilesTags() {
        Media.tag(DataSource.toDataSource("/sdcard/song.mp3"), "Song", "Singer", "Album", "1999");
        new FileInfoTask(callback).execute("/sdcard/song.mp3");
        ShadowLooper.idleMainLooper();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(List.of("Song", "Singer", "Album", "1999"), List.of(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void fetchTaskReadsAStreamsStatusPage() throws Exception {
        // Only /7.html is served while the task is given the /stream URL, so the values asserted
        // below come from that page.
        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,30,128,Song, Title</body></html>")) {
            new MetadataFetchTask(listener).execute(server.url("/stream"));
            ShadowLooper.idleMainLooper();
        }
        TrackInfo2 info = (TrackInfo2) results.get(0);
        // The first six comma-separated fields are read as numbers in this order, and the rest,
        // comma included, becomes the name "Song, Title".
        assertEquals(List.of(12, 1, 40, 100, 30, 128), List.of(info.currentListeners, info.online, info.peakListeners,
                info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Song, Title", info.getName());
    }

    @Test
    public void fetchTaskErrorsCarryTheirCode() throws Exception {
        String refused;
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html>Not a status page</html>")) {
            new MetadataFetchTask(listener).execute(server.url("/stream"));
            ShadowLooper.idleMainLooper();
            // The URL is taken while the server runs; once try closes it nothing listens on that
            // port, so the second fetch cannot connect.
            refused = server.url("/stream");
        }
        new MetadataFetchTask(listener).execute(refused);
        ShadowLooper.idleMainLooper();
        // Each failure adds two entries, the error and then TrackInfo2.none(): -3 for a page that
        // does not parse, -1 for the refused connection.
        assertEquals(List.of(refused + " -3", TrackInfo2.none(), refused + " -1", TrackInfo2.none()), results);
    }

    @Test
    public void aCancelledTaskDeliversNothing() {
        Media.tag(DataSource.toDataSource("/sdcard/song.mp3"), "Song", "Singer", "Album", "1999");
        FileInfoTask task = new FileInfoTask(callback);
        task.execute("/sdcard/song.mp3");
        // Background work has already run, but its result still waits on the main looper, and
        // after cancel nothing reaches the callback.
        task.cancel(true);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), results);
    }

    private String setRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", item)
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER", "Audio253500")
                .putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create runs before onHandleIntent is called directly, so the service is set up as the
        // platform would set it up, and the work is done when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(SetRingtoneService.PREFIX, "");
    }

    @Test
    public void setRingtoneCopiesTheTrackAndSetsIt() {
        assertEquals("RINGTONE_SET", setRingtone(new AudioItem("Bell", "", "bell.wav", AudioItem.TrackType.ASSET)));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.wav");
        // 3244 is the byte length the copy must have.
        assertEquals(3244, copy.length());
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setRingtoneWithAMissingTrackSendsAnError() {
        assertEquals("ERROR", setRingtone(new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET)));
        // With the asset missing, no default ringtone is set and the lookup returns null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
