/*
 * Base activity for a sound screen. It shows the track list through PlaylistAdapter, binds to
 * AudioService for playback, and keeps the control bar, seek bar and shuffle/repeat indicators in
 * step with the player through broadcasts. Subclasses supply resources, the playlist manager
 * service class with its playlist and status, and the metadata callbacks. The playlist is either
 * built directly from resource arrays or, when expandable, loaded from and saved to a per-screen
 * JSON file by the manager, whose broadcasts replace the screen's playlist. Shuffle and repeat
 * modes live in one private preferences file used by every subclass.
 */
package com.mivorio.dev698257.app729053;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The sound screen template, for the screens whose own file is not in the app: their list of
 * tracks, playing and the controls, shuffle and repeat, track info, refresh where the playlist
 * expands, and Up. Each screen names its resources, its playlist manager and the track info
 * callbacks it hands to the metadata tasks.
 */
abstract class SoundScreen extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Namespace for intent actions, extras and preference names; manager actions are built as
     * PREFIX + screenId() + ".PlaylistManager." plus the action.
     */
    static final String PREFIX = "com.mivorio.dev698257.app729053.";
    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; its name is fixed, so all screens
     * built on this class share these modes.
     */
    private static final String MODE_PREFS = PREFIX + "AudioActivity";
    /**
     * Dialog ids for showDialog: preparing the wait dialog starts a lookup, and the info dialog
     * shows its result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_WAIT_DIALOG = 3;
    /**
     * Group id of the track-info context-menu entry; the entry's item id carries the row position.
     */
    private static final int ITEM_INFO_GROUP = 6;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed to the manager as the maximum age of a
     * saved playlist.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 24 * 60 * 60 * 1000L;
    private static final MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * Text for the info dialog's sections, kept across recreation through onSaveInstanceState; a
     * null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to show; OK and cancel both clear it, and when it is set
     * onCreate loads with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose lookup failed; onPrepareDialog does not fetch that URL
     * again, and volatile makes a write from another thread visible to it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched: set from the context menu and cleared when a lookup ends,
     * fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, cancelled when the wait dialog is cancelled and in onDestroy.
     */
    MetadataSource trackInfoTask;
    /**
     * This screen's playlist; after binding it may be the very object the service holds, so
     * changes to it reach the player.
     */
    Playlist playlist;
    AudioService audioService;
    RecyclerView trackList;
    /**
     * Created with the activity on the main thread, so posted dialog and toast work runs there.
     */
    final Handler handler = new Handler();
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Set when an expand starts before the options menu exists, so onCreateOptionsMenu shows the
     * spinning refresh view later.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist is loaded and expanded through the manager; decided once in onCreate
     * from the track arrays.
     */
    private boolean playlistExpandable;
    /**
     * Tells onStop whether unbindService must be called.
     */
    private boolean serviceBound;
    /**
     * Until onToolbarSwatchReady runs, both tints are -1, the colour int 0xFFFFFFFF (opaque
     * white), and updateIndicators applies that.
     */
    private int activeTint = -1;
    private int inactiveTint = -1;
    /**
     * The visibility the blinker applies to the current time on its next tick.
     */
    private boolean blinkOn;

    /** Flips the current time between shown and hidden while the track is paused. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.time_current).setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /** Moves the seek bar and the current time on every second while this playlist plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while this screen's playlist is playing, so pausing,
            // stopping or switching playlists ends the loop; updatePlayerUi starts it again.
            if (isPlayingCurrentPlaylist() && audioService.isPlaying()) {
                SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
                seekBar.setProgress(audioService.getPosition());
                setText(R.id.time_current, TimeFormatter.format(audioService.getPosition()));
                // Posted on the seek bar, so updatePlayerUi's removeCallbacks on the same view can
                // drop a pending update.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles the manager's load and expand results and the player's state, position and error
     * broadcasts; player broadcasts are ignored unless the service holds this screen's playlist.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Manager actions include screenId, so each screen reacts only to its own manager.
            String manager = PREFIX + screenId() + ".PlaylistManager.broadcast.";
            if ((manager + "PLAYLIST_LOADED").equals(action) || (manager + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = managerPlaylist();
                if (loaded != null) {
                    // Checked against the old playlist before it is replaced: the service gets the
                    // new one only if it holds no playlist or was playing this screen's, so
                    // another screen's playback is left alone.
                    boolean playerIsActive = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    playlist = loaded;
                    // The user's current modes from preferences override whatever the loaded
                    // playlist carried.
                    playlist.shuffleMode = getShuffleMode();
                    playlist.repeatMode = loadRepeatMode();
                    if (playerIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaylistView();
                }
                // Stops the refresh spinner whether or not a playlist arrived.
                hideRefreshAction();
            } else if ((manager + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so the arrays are expanded instead, and the
                // manager is asked to save the result.
                expandPlaylist();
            } else if ((manager + "ERROR").equals(action)) {
                hideRefreshAction();
            } else if (isPlayingCurrentPlaylist() && (PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                updatePlayerUi();
                if (trackList.getAdapter() != null) {
                    // Rows show the current track's playing or paused indicator, so a state change
                    // redraws all of them.
                    trackList.getAdapter().notifyDataSetChanged();
                }
            } else if (isPlayingCurrentPlaylist() && (PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                // Defaults to 0 when the broadcast carries no position.
                int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
                ((SeekBar) findViewById(R.id.seekbar)).setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if (isPlayingCurrentPlaylist() && (PREFIX + "broadcast.ERROR").equals(action)) {
                // The error message takes the place of the track title.
                setText(R.id.track_title, intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the ServiceBinder's weak reference.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service holds no tracks, it gets this playlist without autoplay; if it holds
            // the same playlist, the screen adopts the service's object so the list shows the
            // player's index and state; otherwise the service keeps its own playlist.
            if (playlist != null && (servicePlaylist == null || servicePlaylist.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            } else if (playlist != null && playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                refreshPlaylistView();
            }
            // The repeat mode comes from preferences, so a change made on another screen reaches
            // the player on binding.
            audioService.setRepeatMode(loadRepeatMode());
            updatePlayerUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService.
            serviceBound = false;
        }
    };

    /** The screen's name, as in its manager's intents and its asset folder. */
    abstract String screenId();

    /**
     * Service class that receives this screen's PlaylistManager LOAD, SAVE and EXPAND intents.
     */
    abstract Class<?> managerClass();

    /**
     * The manager's playlist, read when its loaded or expanded broadcast arrives; the receiver
     * skips a null.
     */
    abstract Playlist managerPlaylist();

    /**
     * Seeds the manager before an expand or a save.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * The manager's last status, read in onRestart to choose between expanding again and
     * reloading.
     */
    abstract PlaylistStatus managerStatus();

    abstract int titleRes();

    abstract int rowLayout();

    /** The track arrays: files, titles, descriptions and types. */
    abstract int[] trackArrays();

    /**
     * Listener handed to MetadataFetchTask when a live item's stream status is looked up.
     */
    abstract MetadataFetchTask.OnResultListener streamInfoListener(AudioItem item);

    /**
     * Callback for reading tags, given to MetadataTask for assets and to FileInfoTask for other
     * files.
     */
    abstract MetadataCallback tagsCallback(AudioItem item);

    /**
     * Posted when an asset's file descriptor cannot be opened.
     */
    abstract Runnable tagsFallback(AudioItem item);

    /**
     * Posted when the wait dialog is prepared with no item to look up.
     */
    abstract Runnable failureToast();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes());
        // The controls are inflated into the stub before the ids below are looked up, so those
        // views exist.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        musicControls.setLayoutResource(R.layout.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout.
        musicControls.setInflatedId(View.NO_ID);
        musicControls.inflate();
        // Each of these six buttons routes its taps to onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // A drag seeks when this playlist is the one playing, and shows the time it points at.
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Restores the track-info state saved in onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        int[] arrays = trackArrays();
        // arrays[3] holds the track types and arrays[0] the files, in the order trackArrays
        // returns them.
        playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
        if (playlistExpandable) {
            loadPlaylist(showingTrackInfo ? 0 : MAX_PLAYLIST_AGE_MILLIS);
        } else {
            // Not expandable: the list is built here from the four arrays, with no manager and no
            // saved file.
            Playlist.PlaylistExpander expander = newExpander();
            playlist = expander.withTracks(this, arrays[0], arrays[1], arrays[2], arrays[3]).build();
            refreshPlaylistView();
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Example: screenId "AudioX" gives the action PREFIX +
        // "AudioX.PlaylistManager.action.LOAD" and the file "AudioX_playlist.json".
        Intent load = new Intent(PREFIX + screenId() + ".PlaylistManager.action.LOAD", null, this, managerClass());
        load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", screenId() + "_playlist.json");
        load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // substring drops the first five characters, e.g. "AudioFoo" gives
        // "AudioFoo/playlist_729053_698257_Foo"; substring throws if screenId is shorter than
        // "Audio".
        expander.playlistId = screenId() + "/playlist_729053_698257_" + screenId().substring("Audio".length());
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = loadRepeatMode();
        // Records the concrete screen class name as the playlist's owner.
        expander.ownerClass = getClass().getName();
        return expander;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            // Counted as bound from the request on, so onStop also releases a pending binding.
            serviceBound = bindService(new Intent(PREFIX + "audio.action.START", null, this, AudioService.class), playerConnection, BIND_AUTO_CREATE);
        }
        String manager = PREFIX + screenId() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String action : new String[] {PREFIX + "broadcast.ERROR", PREFIX + "broadcast.POSITION_CHANGED", manager + "PLAYLIST_LOADED",
                manager + "PLAYLIST_NOT_LOADED", manager + "PLAYLIST_EXPANDED", manager + "ERROR"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onStop, so broadcasts arrive only while the screen
        // is started.
        registerReceiver(receiver, filter);
        // Refreshes the controls at once; before the service connects they show the not-current
        // state (seek disabled, play shown).
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hands this screen's playlist to the manager and asks it to save to the screen's JSON
        // file, which loadPlaylist reads later.
        if (playlistExpandable && playlist != null) {
            setManagerPlaylist(playlist);
            Intent save = new Intent(PREFIX + screenId() + ".PlaylistManager.action.SAVE", null, this, managerClass());
            startService(save.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", screenId() + "_playlist.json"));
        }
        if (serviceBound) {
            // Pairs with the bind in onStart; clearing the flag lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
        }
        unregisterReceiver(receiver);
        // No blinking while the screen is stopped.
        blinker.stop();
    }

    /** Coming back, an expanded playlist is expanded again and a saved one is loaded again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showInterstitial();
            PlaylistStatus status = managerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                // EXPANDED expands the arrays again and SAVED reloads the file, accepting one up
                // to a day old; any other status keeps the current list.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
    }

    /** Keeps the first fully shown row under "listIndex", for the list to come back there. */
    private void saveListPosition() {
        // Returns NO_POSITION (-1) when no row is fully visible, e.g. an empty list; Math.max
        // stores 0 in that case.
        int index = ((LinearLayoutManager) trackList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // getPreferences is keyed by the activity's class, so each subclass keeps its own list
        // position; commit writes before returning.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", Math.max(index, 0)).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // Cancels a lookup that is still running when the screen is destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** Seeds the manager with the playlist's fields and asks it to expand the track arrays and save. */
    private void expandPlaylist() {
        int[] arrays = trackArrays();
        // The manager is seeded with a playlist from newExpander built without the track arrays;
        // the intent below supplies the four array ids.
        setManagerPlaylist(newExpander().build());
        Intent expand = new Intent(PREFIX + screenId() + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), managerClass());
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", arrays[0]);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", screenId() + "_playlist.json");
        expand.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // If the options menu exists, the refresh item gets the spinning view now; otherwise
        // refreshPending makes onCreateOptionsMenu add it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            // Posted instead of run inline, so it runs after the current main-thread work that set
            // the action view.
            handler.post(new AnimationStarter(MenuItemCompat.getActionView(refreshMenuItem), AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears both a shown spinner and a pending one, after a load, an expand or an error.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    void refreshPlaylistView() {
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout()));
        } else {
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
        // Scrolls back to the row saved by saveListPosition, or to the top when none is stored.
        trackList.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    /**
     * Stored by enum name; valueOf throws IllegalArgumentException on a stored name that is not a
     * ShuffleMode constant.
     */
    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getSharedPreferences(MODE_PREFS, Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode loadRepeatMode() {
        return Playlist.RepeatMode.valueOf(getSharedPreferences(MODE_PREFS, Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, reshuffles when shuffle is
     * turned on, then stores the mode; a toast of 0 shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, int toast) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When servicePlaylist.matches(playlist), the service's copy is not shuffled a second
            // time; only an unmatched or screen-less service playlist is shuffled here.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Written before updateIndicators, which reads the mode back from preferences.
        getSharedPreferences(MODE_PREFS, Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateIndicators();
        if (toast != 0) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pushes the mode to the service and this screen's playlist, then stores it for
     * updateIndicators and for the next bind or load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, int toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getSharedPreferences(MODE_PREFS, Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
        if (toast != 0) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateIndicators() {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle is shown by tint alone: active when on, inactive when off.
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS use the active tint and OFF the
        // inactive one.
        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveTint : activeTint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        findViewById(R.id.music_controls).setBackgroundColor(color);
        activeTint = bodyTextColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        // The inactive tint blends the toolbar theme with the active tint; with no toolbar theme
        // attribute it equals the active tint, so on and off look the same.
        inactiveTint = themeId != 0 ? ThemeUtils.blendColor(ThemeUtils.themeFor(this, themeId), activeTint) : activeTint;
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop}) {
            ((ImageButton) findViewById(id)).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeTint);
        }
        updateIndicators();
    }

    boolean isPlayingCurrentPlaylist() {
        // True only when a service is connected and holds this screen's playlist by isSameAs;
        // guards the player broadcasts, seeking and the prev/next commands.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void updatePlayerUi() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean current = isPlayingCurrentPlaylist();
        // Only the screen whose playlist the player holds can seek.
        seekBar.setEnabled(current);
        boolean playing = current && audioService.isPlaying();
        // Play and pause swap places, so exactly one of them is visible.
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // With a track loaded, title, duration and position come from the service, and the
        // progress loop is restarted after removeCallbacks so that only one loop runs; when
        // stopped, the title is cleared and the time reset to 0:00.
        if (current && audioService.hasTrack()) {
            setText(R.id.track_title, audioService.getTrackTitle());
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(audioService.getPosition());
            setText(R.id.time_current, TimeFormatter.format(audioService.getPosition()));
            setText(R.id.time_total, TimeFormatter.format(audioService.getDuration()));
            if (audioService.isPlaying()) {
                seekBar.removeCallbacks(progressUpdater);
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else if (current && audioService.isStopped()) {
            setText(R.id.track_title, "");
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
        }
        // Paused makes the current time blink; any other state stops the blinker and makes the
        // time visible, so it is not left hidden.
        if (current && audioService.isPaused()) {
            blinker.start();
        } else {
            blinker.stop();
            findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }
    }

    /** Hands the service this screen's playlist and tells it what to do. */
    private void sendToPlayer(String action, int index) {
        // With no connected service the command is dropped.
        if (audioService == null) {
            return;
        }
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Only PLAY installs this playlist in the service with the chosen index; the other actions
        // act on whatever playlist the service holds.
        if (AudioService.ACTION_PLAY.equals(action)) {
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play && playlist != null) {
            // Play starts from the playlist's current index.
            sendToPlayer(AudioService.ACTION_PLAY, playlist.getCurrentIndex());
        } else if (id == R.id.pause) {
            sendToPlayer(AudioService.ACTION_PAUSE, -1);
        } else if (id == R.id.stop) {
            sendToPlayer(AudioService.ACTION_STOP, -1);
        } else if ((id == R.id.prev || id == R.id.next) && isPlayingCurrentPlaylist()) {
            sendToPlayer(id == R.id.prev ? AudioService.ACTION_PREV : AudioService.ACTION_NEXT, -1);
        } else if ((id == R.id.prev || id == R.id.next) && playlist != null) {
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            trackList.getAdapter().notifyDataSetChanged();
        } else if (id == R.id.indicator_shuffle) {
            // on is true when shuffle was off, so the tap turns it on and shows the matching
            // toast.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (loadRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as NO_POSITION during a data change, is ignored.
        if (position >= 0 && playlist != null) {
            sendToPlayer(AudioService.ACTION_PLAY, position);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position becomes the menu item's id, read back in onContextItemSelected.
            menu.add(ITEM_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Checks the group, so other context menu items fall through to the superclass.
        if (item.getGroupId() == ITEM_INFO_GROUP && playlist != null && playlist.getItem(item.getItemId()) != null) {
            trackInfoItem = playlist.getItem(item.getItemId());
            // showDialog calls onPrepareDialog, which starts the lookup for trackInfoItem.
            showDialog(TRACK_INFO_WAIT_DIALOG);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Share is removed from the menu resource for these screens.
        menu.removeItem(R.id.share);
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expand that started before the menu existed shows its spinner now.
            if (refreshPending) {
                MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry matching the stored mode; the null checks cover menus that lack
        // the entry.
        MenuItem shuffle = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffle != null) {
            shuffle.setChecked(true);
        }
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        MenuItem repeat = menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (repeat != null) {
            repeat.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListPosition();
            // Saves the list position first, so refreshPlaylistView returns to it when the
            // expanded list arrives.
            expandPlaylist();
        } else if (id == R.id.stop) {
            sendToPlayer(AudioService.ACTION_STOP, -1);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            // Menu choices pass a toast of 0, so no toast is shown.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, 0);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, 0);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** A live stream's status reached the screen: the info dialog replaces the wait dialog. */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the lookup state at once and posts the dialog work to the main-thread handler, so
        // callers on any thread can use it.
        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_WAIT_DIALOG);
                String lineSeparator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // TrackInfo2.none() is compared by identity; it and null both leave only the
                // item's title and an empty status section.
                if (info != null && info != TrackInfo2.none()) {
                    if (info.getName().length() > 0) {
                        // A stream name is added below the item title after a blank line.
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
                    }
                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // The empty strings hide the artist, album and year sections for a live stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                // showDialog calls onPrepareDialog, which fills the sections from these fields.
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_WAIT_DIALOG) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.getting_track_info));
            wait.setIndeterminate(true);
            wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Tears down only when a lookup is running: it cancels the task, forgets the
                    // item and removes the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_INFO_WAIT_DIALOG);
                    }
                }
            });
            return wait;
        }
        if (id == TRACK_INFO_DIALOG) {
            // Kept in trackInfoView so onPrepareDialog can refill it on each show; a managed
            // dialog is created once per id until removeDialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both end the shown state, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    private void showSection(int heading, int line, int text, String value) {
        // A null or empty value hides the heading, separator line and text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        trackInfoView.findViewById(text).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(text)).setText(value);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the view only while showingTrackInfo is set; an empty title falls back to the
        // no-title string.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == TRACK_INFO_WAIT_DIALOG) {
            // Preparing the wait dialog starts the lookup that fits the item; a live stream whose
            // last lookup failed is not asked again.
            AudioItem item = trackInfoItem;
            // With no item there is nothing to look up, so the failure toast is posted.
            if (item == null) {
                handler.post(failureToast());
            } else if (item.metadataSource.isLive() && item.url != null && !item.url.equals(lastBadHtml)) {
                MetadataFetchTask task = new MetadataFetchTask(streamInfoListener(item));
                trackInfoTask = task;
                task.execute(item.url);
            } else if (item.metadataSource.isLive()) {
                // A live item with no URL, or with the URL that failed last, goes straight to the
                // info dialog with TrackInfo2.none().
                showTrackInfo(item, TrackInfo2.none());
            } else if (item.isAsset()) {
                MetadataTask task = new MetadataTask(tagsCallback(item));
                trackInfoTask = task;
                try {
                    // The asset path is the playlist's folder plus the item URL; openFd throws
                    // IOException for an asset it cannot open as a descriptor, such as a
                    // compressed one.
                    task.execute(new android.content.res.AssetFileDescriptor[] {getAssets().openFd((playlist != null ? playlist.folder + "/" : "") + item.url)});
                } catch (IOException e) {
                    // Clears the lookup state before posting the fallback, so no task is left
                    // marked as running.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    handler.post(tagsFallback(item));
                }
            } else {
                // Any other item is read as a file at its URL.
                FileInfoTask task = new FileInfoTask(tagsCallback(item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same title string as the toolbar.
        return getString(titleRes());
    }
}
