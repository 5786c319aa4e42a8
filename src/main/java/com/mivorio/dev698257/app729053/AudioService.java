/*
 * A started and bound service. Screens bind through ServiceBinder to hand over a Playlist and read
 * state, and send start intents with the ACTION constants to control playback. Each play builds a
 * new MediaPlayer, sets its source, and calls prepareAsync; onPrepared starts it. onCompletion
 * advances the playlist or stops. Every state change is copied into playlist.playerState and
 * broadcast, and audio focus callbacks duck, pause or resume playback.
 */
package com.mivorio.dev698257.app729053;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the tracks of the playlist a screen hands it with Android's MediaPlayer,
 * moves on by the playlist's repeat and shuffle rules, and tells the screens by broadcast.
 */
public class AudioService extends Service implements FocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the time between prepareAsync and onPrepared. Only Playing and Paused count
     * as having a track for duration, position and seeking.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below is built from this prefix.
     */
    static final String PREFIX = "com.mivorio.dev698257.app729053.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * While ducked, both channels play at one fifth of full volume until onFocusGained sets them
     * back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from each start intent's extra, keeping the old value when the extra is absent, and
     * sent with every state broadcast.
     */
    private int playerType;
    /**
     * Marks a pause caused by focus loss, so that only such a pause resumes when focus returns. A
     * user's pause stays paused.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusHelper focusHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing beyond returning.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Read before the action is dispatched, so any action may update it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Without an index extra, the playlist's current index is used, or -1 when there
                // is no playlist.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
                if (index == -1 && playlist != null) {
                    // No track picked yet: the first one in play order.
                    index = playlist.firstIndex();
                }
                // Resumes only when paused and the requested index is current and holds the same
                // track. Paused on index 3, PLAY for 3 resumes; PLAY for 4 starts track 4 from
                // scratch.
                if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                        && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        // A track the user starts begins a new play order, with it first.
                        playlist.setCurrentIndex(index);
                        playlist.shuffle();
                    }
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // When advance returns false, nothing changes and the current track keeps playing.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    // play always follows, so when previous leaves the index unchanged the current
                    // track restarts.
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track given to the service plays as soon as it is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.metadataSource.isLive() && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getDuration() {
        // Returns -1 while stopped or preparing, since no prepared track exists then.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The position broadcast goes out only when a seek was actually applied.
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the modes read as SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the requested repeat mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void play(int index) {
        // The old player is released before the new index is checked. An index with no item still
        // stops the old track and ends in Stopped.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The playlist's current index moves only once an item exists at it.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are looked up inside the playlist's folder: folder "sounds" and url
                // "a.mp3" give "sounds/a.mp3". An empty folder uses the url as it is.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                // The descriptor may be closed as soon as setDataSource returns, so
                // try-with-resources closes it here.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Listeners hear of the new track and its now-playing text before the Preparing state.
            sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, item));
            sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
            setState(PlaybackState.Preparing);
            // Preparation runs in the background and continues in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset (IOException) and MediaPlayer's unchecked errors. The user
            // gets the error broadcast with the track title.
            fail(getString(R.string.unable_to_play_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        // The seek comes before start, so playback begins at startPosition. A value of 0 or less
        // starts from the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Focus is requested on every start, both here and in resume.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the track ends, the playlist decides whether there is a next one. If not, playback
        // stops.
        if (mp == player && playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else if (mp == player) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion.
        fail(getString(R.string.unable_to_play_track, getTrackTitle()));
        return true;
    }

    /**
     * Releasing first and broadcasting Stopped before the error means listeners see playback end
     * before they get the message.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void resume() {
        // A resume is ignored unless paused with a live player.
        if (player != null && state == PlaybackState.Paused) {
            focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared here so that a later focus gain cannot resume a track that was stopped or
        // replaced.
        pausedByFocusLoss = false;
    }

    /**
     * The state is copied onto the playlist and broadcast by name, together with the player type
     * and the current item, which may be null.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // When ducking is allowed, playback only gets quieter. Otherwise it pauses and marks the
        // pause for resuming. If nothing is playing, nothing changes.
        if (canDuck && isPlaying()) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (isPlaying()) {
            pause();
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        // Volume is restored whenever focus returns, which undoes a duck. Resuming happens only
        // after a pause caused by focus loss.
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            resume();
        }
    }
}
