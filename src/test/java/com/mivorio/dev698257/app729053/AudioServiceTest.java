/*
 * Checks AudioService playback driven by start intents on Robolectric's MediaPlayer shadow. Each
 * test binds the service, takes the instance out of its binder, and loads the Audio253500 playlist
 * built from resource arrays. send then delivers an action with an optional track index and idles
 * the main looper, and states collects the STATE_CHANGED broadcasts as "state title" strings. A
 * track's end is reached by advancing the looper past the one-second duration the shadow reports.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix for the action, extra and broadcast names read in these tests.
     */
    static final String P = "com.mivorio.dev698257.app729053.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    /** Every track lasts a second, but for the one the test names missing. */
    static void tellMediaPlayerAboutTheTracks() {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay. Device calls this
        // too, so screen tests see the same durations.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("/missing.wav")) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Before
    public void bindWithAudio253500sPlaylist() {
        tellMediaPlayerAboutTheTracks();
        service = Robolectric.buildService(AudioService.class).create().get();
        // onBind returns a ServiceBinder whose reference holds the instance that the test then
        // drives.
        service = (AudioService) ((ServiceBinder) service.onBind(new Intent(P + "audio.action.START"))).reference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The playlist id is set first, and the tracks then come from the four parallel
        // Audio253500 arrays of files, titles, descriptions and types.
        expander.playlistId = "Audio253500/playlist_729053_698257_253500";
        playlist = expander.withTracks(app, R.array.Audio253500_track_files, R.array.Audio253500_track_titles,
                R.array.Audio253500_track_descriptions, R.array.Audio253500_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, for actions such as pause and next that act
        // on the current track.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                // For example, a Preparing broadcast for track 1 becomes "Preparing Chime".
                states.add(intent.getStringExtra(P + "extra.STATE") + " " + item.title);
            }
        }
        return states;
    }

    @Test
    public void playsATrackByIntent() {
        send(service.getPlayAction(), 1);
        // Track 1 is Chime, and Preparing then Playing are the whole list of state broadcasts sent
        // for this one play.
        assertEquals(List.of("Preparing Chime", "Playing Chime"), states());
        assertEquals("Chime", service.getTrackTitle());
        // 1000 is the duration the media info provider reports for each playable track.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseStopNextAndPreviousByIntent() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(service.getNextAction(), -1);
        // From track 0, Bell, next moves to Chime and previous moves back to Bell.
        assertEquals("Chime", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        assertEquals("Bell", service.getTrackTitle());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Track 3, Horn, is the last track. Advancing 1100 ms passes its 1000 ms end, and with the
        // playlist's starting repeat mode playback stops.
        send(service.getPlayAction(), 3);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // ONE_TRACK restarts Horn when it ends, so Horn is still the title and the state is still
        // Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("Horn", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // ALL_TRACKS wraps from the last track to item 0, and assertSame checks that the service
        // holds the playlist's own item object.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("Bell", service.getTrackTitle());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aTrackStartedInShufflePlaysFirstThenEveryOtherOnceInANewOrder() {
        String[] files = new String[20];
        String[] types = new String[20];
        List<String> listOrder = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            files[i] = "/t" + i + ".wav";
            types[i] = "download";
            listOrder.add(files[i]);
        }
        // The titles equal the file paths, so getTrackTitle shows which file is playing.
        playlist = new Playlist.PlaylistExpander("Audio253500/many", "Many").addTracks(files, files, files, types).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        // Starting at index 7 and then calling next 19 times must visit all 20 tracks once each,
        // with /t7.wav first.
        send(service.getPlayAction(), 7);
        List<String> played = new ArrayList<>(List.of(service.getTrackTitle()));
        for (int i = 1; i < 20; i++) {
            send(service.getNextAction(), -1);
            played.add(service.getTrackTitle());
        }
        assertEquals("/t7.wav", played.get(0));
        assertEquals(20, new HashSet<>(played).size());
        assertNotEquals(listOrder, played);
    }

    @Test
    public void anUnplayableTrackSendsAnError() {
        service.setPlaylist(new Playlist.PlaylistExpander("Audio253500/broken", "Broken")
                .addTracks(new String[] {"/missing.wav"}, new String[] {"Missing"}, new String[] {""},
                        new String[] {"download"}).build());
        send(service.getPlayAction(), 0);
        // The last broadcast must be the ERROR one, carrying the unable_to_play_track message
        // formatted with the title Missing.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_play_track, "Missing"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aFocusLossPausesAndItsReturnResumes() {
        send(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        // The listener comes from the last focus request that the service made on the shadow
        // AudioManager, so the test can feed focus changes straight to the service.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the later GAIN resumes it without a new play
        // intent.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
