/*
 * Drives AudioCacheService with intents and checks the state it records per URL, the files it
 * writes and the broadcasts it sends. A local TestServer answers three paths: a 40000-byte tone
 * served as audio, an HTML page, and a slow copy of the tone. command starts an action on the
 * service, and runStartedServices then runs each helper service it starts in turn, calling their
 * onHandleIntent directly on the test thread. cacheBroadcasts reads back the cache broadcasts sent
 * so far, in order, with their common prefix removed.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev698257.app729053.CacheItem.CacheItemState;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for the action, extra and broadcast names built in these tests, as in P +
     * "AudioCache.action.DOWNLOAD".
     */
    static final String P = "com.mivorio.dev698257.app729053.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] tone = new byte[40000];
    private TestServer server;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Reports external storage as mounted before the service is created further down in this
        // method.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Fills the tone with byte values 0 to 255 repeating, so index 256 holds 0 again. A
        // shifted or truncated copy then fails assertArrayEquals.
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) i;
        }
        // The page is served under a .wav path but with a text/html type, so only the content type
        // marks it as HTML.
        server = new TestServer().serve("/tone.wav", "audio/wav", tone).serve("/page.wav", "text/html", "<html></html>")
                .serveSlowly("/slow.wav", tone);
        // create() runs onCreate only; each command is then fed to onStartCommand by hand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        server.close();
    }

    private void command(String action, String fromUri) {
        // The URI extra is added only when fromUri is non-null, because some actions name no URL.
        // Every command passes startId 1.
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (fromUri != null) {
            intent.putExtra(P + "extra.FROM_URI", fromUri);
        }
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** Runs each service the cache started, as the system would, and delivers what they send. */
    private void runStartedServices() {
        ShadowLooper.idleMainLooper();
        // Services started while one is being handled join the same queue, so the loop keeps
        // running until the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // onHandleIntent is protected and is looked up with getDeclaredMethod, so the
                // started class must declare it itself. A missing method or a failed call surfaces
                // as an AssertionError.
                Class<?> type = Class.forName(started.getComponent().getClassName());
                Object started_service = Robolectric.buildService(type.asSubclass(android.app.Service.class), started).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(started_service, started);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers what it posted to the main looper before the next
            // service runs.
            ShadowLooper.idleMainLooper();
        }
    }

    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")) {
                // For example, the action P + "AudioCache.broadcast.DOWNLOADED" is recorded as
                // DOWNLOADED.
                actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        return actions;
    }

    @Test
    public void downloadEndsInTheFileOnDisk() throws Exception {
        String url = server.url("/tone.wav");
        command("DOWNLOAD", url);
        assertEquals(CacheItemState.DOWNLOADED, service.getItemType(url));
        // getString(url) gives the cached file's path, and reading that file back must match the
        // tone byte for byte.
        assertArrayEquals(tone, Files.readAllBytes(new File(service.getString(url)).toPath()));
        assertTrue(cacheBroadcasts().contains("DOWNLOADED"));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = server.url("/page.wav");
        command("DOWNLOAD", url);
        assertEquals(CacheItemState.ERROR, service.getItemType(url));
        assertTrue(cacheBroadcasts().contains("ERROR"));
        // A refused answer must leave no file at the item's path.
        assertFalse(new File(service.getString(url)).exists());
    }

    @Test
    public void aKeptFileIsNotDownloadedAgain() {
        String url = server.url("/tone.wav");
        command("DOWNLOAD", url);
        command("DOWNLOAD", url);
        // server.requests counts the requests the server received, so 1 means the second DOWNLOAD
        // was answered from the cache.
        assertEquals(1, server.requests.get());
        assertEquals("ALREADY_IN_CACHE", cacheBroadcasts().get(cacheBroadcasts().size() - 1));
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() throws Exception {
        String url = server.url("/slow.wav");
        // The download is started by hand instead of through runStartedServices, so the test can
        // cancel while FileDownloader is still part way through the slow transfer.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.startCommand(0, 1);
        // Polls for up to 500 rounds of 10 ms, about five seconds, until the item reports
        // DOWNLOADING.
        for (int i = 0; i < 500 && service.getItemType(url) != CacheItemState.DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        service.cancelDownload(url);
        // The intent that cancelDownload started is handed to the same running downloader
        // instance, with startId 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        // Counts down server.release, letting the slow response proceed.
        server.release.countDown();
        File file = new File(service.getString(url));
        // The job reports the cancel after it has removed the file, so both are waited for.
        for (int i = 0; i < 500 && (file.exists() || service.getItemType(url) != CacheItemState.CANCELLED); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItemState.CANCELLED, service.getItemType(url));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/tone.wav");
        command("DOWNLOAD", url);
        File file = new File(service.getString(url));
        command("DELETE", url);
        // Waits up to about five seconds for the DELETED broadcast before checking the file.
        for (int i = 0; i < 500 && !cacheBroadcasts().contains("DELETED"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        // After a delete the URL goes back to READY rather than being dropped.
        assertEquals(CacheItemState.READY, service.getItemType(url));
        assertTrue(cacheBroadcasts().contains("DELETED"));
    }

    @Test
    public void aSavedCacheLoadsBack() {
        String url = server.url("/tone.wav");
        command("DOWNLOAD", url);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices();
        // Overwrites the in-memory entry, so a later DOWNLOADED can only come from the saved file.
        service.putItem(url, CacheItemState.ERROR);
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        runStartedServices();
        assertEquals(CacheItemState.DOWNLOADED, service.getItemType(url));
        // An entry loaded back from disk reports itself as expired.
        assertTrue(service.isExpired(url));
        assertTrue(cacheBroadcasts().contains("SAVED"));
        assertEquals("LOADED", cacheBroadcasts().get(cacheBroadcasts().size() - 1));
    }

    @Test
    public void switchCacheSavesTheOldFileBeforeLoadingTheNew() {
        service.switchCache("first.dat");
        runStartedServices();
        service.putItem("http://example/one.wav", CacheItemState.DOWNLOADED);
        service.switchCache("second.dat");
        // peekNextStartedService leaves the intent queued, so runStartedServices below still runs
        // the saver.
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("first.dat", save.getStringExtra(P + "extra.FILENAME"));
        runStartedServices();
        assertTrue(new File(app.getFilesDir(), "first.dat").exists());
        // The second cache starts without the entry that was put into the first one.
        assertFalse(service.contains("http://example/one.wav"));
        service.switchCache("first.dat");
        runStartedServices();
        assertEquals(CacheItemState.DOWNLOADED, service.getItemType("http://example/one.wav"));
    }
}
