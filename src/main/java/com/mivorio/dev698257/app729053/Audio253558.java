/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a track title, and drives a bound AudioService through intents while
 * reading its state back from broadcasts. onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so every visible period of the activity has its
 * own service connection and receivers. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio253558_PlaylistManager, which hands the result
 * back through a static current playlist and a broadcast. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both the activity's playlist and the service's playlist.
 * Context menu entries open a track info dialog fed by background metadata tasks, set a track as a
 * ringtone, notification or alarm sound after permission checks, share a track, and manage cached
 * downloads.
 */
package com.mivorio.dev698257.app729053;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio253558 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, using the key "material".
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo once, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state, and the receiver
     * compares it with the no_track string to decide whether a stop or an empty now-playing text
     * should blank the title.
     */
    private String statusText;
    /**
     * Track index waiting for a permission result, -1 when none; it is set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. Together they stop onStart from binding a second time while a
     * connection is still pending, and onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Inflated by onCreateDialog for the track info dialog and kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and applied after the dialog
     * is laid out; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Background task currently reading metadata for the track info dialog; cancelled when the
     * wait dialog is cancelled or the activity is destroyed.
     */
    MetadataSource trackInfoTask;

    /**
     * True when the track list comes through the playlist manager rather than straight from
     * resources; it decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate sets
     * it to false.
     */
    private boolean needsRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null before the menu is built or when the refresh entry is removed;
     * showRefreshAction falls back to a deferred request when it is null.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a request to spin the refresh icon made before the menu existed;
     * onCreateOptionsMenu honours it and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; both of its buttons and its
     * cancel clear it, and it is saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * ARGB tints for the controls. Both start as the same value; applyColorTheme recomputes them,
     * giving the active tint to play, pause, skip buttons and texts and the inactive tint to
     * shuffle and repeat icons that are switched off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Gates for the context menu entries and their handlers; all four start false, so those
     * entries stay out of the menu unless one of these is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * When true the share item is pinned to the toolbar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;

    /**
     * Toggled on every blink tick to decide whether the current time is shown next.
     */
    private boolean blinkVisible = false;

    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Blinks the current-time text while paused by flipping its visibility on each timer tick.
     * blinkVisible starts false, so the first tick hides the text and the second shows it again;
     * nothing happens before the text view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (Audio253558.this.currentTimeView != null) {
                if (blinkVisible) {
                    Audio253558.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio253558.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
     * only while the service reports playing, so after a pause or stop the polling ends by itself
     * until updateSeekBar posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to give, so the time text
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable is posted on the seek bar itself, so it only keeps going while
                    // a seek bar is attached.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The activity's copy of the track list; on service connection it can be replaced by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;

    public Audio253558() {
    }

    /**
     * Binds the service and registers the three receivers, each guarded so a second onStart
     * without an onStop in between does nothing twice. The final updateSeekBar usually runs before
     * the service has connected and then leaves the bar disabled; onServiceConnected calls it
     * again once the service is there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Start service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so that onStop can unbind a connection whose callback has
            // not arrived yet.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev698257.app729053.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the service reference
            // arrives later in playerConnection.onServiceConnected.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app729053.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of the ringtone service, either success or error.
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET_BROADCAST);
            ringtoneFilter.addAction(RINGTONE_ERROR_BROADCAST);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error; each is
            // handled in PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(PL_ACTION_PLAYLIST_LOADED);
            playlistFilter.addAction(PL_ACTION_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PL_ACTION_PLAYLIST_SAVED);
            playlistFilter.addAction(PL_ACTION_PLAYLIST_EXPANDED);
            playlistFilter.addAction(PL_ACTION_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Re-finds the seek bar, which onStop set to null.
        updateSeekBar();
    }

    /**
     * Saves the playlist, cancels the cache sync task, unbinds the service and unregisters the
     * receivers. The receiver fields are set back to null so that the next onStart registers fresh
     * ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist if not currently in the middle of saving
        if (playlistExpandable && !Audio253558_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is still saving or expanding, so a second save does not
            // run over a job in progress.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind service, also while its binding is still pending
        if (serviceBound || serviceBinding) {
            // The connection is unbound even when it is still pending, since bindService already
            // registered it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that the lazy lookups find the views again after the activity returns.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        hideRefreshAction();
    }

    /**
     * Saves the track info dialog state, the refresh action flags, the expandable flag and the
     * title text. The scroll offset is read from the live scroll view only while the dialog is
     * shown, and the pending item is stored only when a lookup is waiting.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list, restores saved
     * state and then chooses where the playlist comes from. An expandable playlist is loaded
     * through the manager service and arrives by broadcast; otherwise it is built from resource
     * arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio253558_activity_title);

        // Inflates the playback controls into the stub; with NO_ID as the inflated id the inflated
        // view keeps the id from its own layout. If inflation returns null the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseVisibility switches
        // them often; the other four buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonL = (ImageButton) findViewById(R.id.prev);
        if (buttonL != null) {
            buttonL.setOnClickListener(this);
        }
        buttonL = (ImageButton) findViewById(R.id.next);
        if (buttonL != null) {
            buttonL.setOnClickListener(this);
        }
        buttonL = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonL != null) {
            buttonL.setOnClickListener(this);
        }
        buttonL = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonL != null) {
            buttonL.setOnClickListener(this);
        }

        // Setup the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so layout can skip measuring it again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read once; later calls of onCreate on the same instance keep it.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info lookup was pending or the info dialog was open, so the playlist
        // is then reloaded with a max age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back into the title view right away, before the service
                // connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        needsRefresh = false;
        // When the manager is already loading or expanding, this activity waits for its broadcast
        // instead of starting another job.
        if (!Audio253558_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio253558_track_types, R.array.Audio253558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A max age of 0 during track info restore; otherwise one day, which TimeUnit
                // gives as 86,400,000 milliseconds.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = TimeUnit.DAYS.toMillis(1);
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built synchronously from the file, title,
                // description and type arrays, takes the saved shuffle and repeat modes and is
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio253558/playlist_729053_698257_253558";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio253558_track_files, R.array.Audio253558_track_titles, R.array.Audio253558_track_descriptions, R.array.Audio253558_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253558_track_types, R.array.Audio253558_track_files);
            }
            if (Audio253558_PlaylistManager.isExpanding(this)) {
                // Shows the spinning refresh icon, or records the request if the menu is not built
                // yet.
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display, kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the tint from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs: the track info dialog and the indeterminate wait dialog
     * shown while metadata is read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Both the OK button and cancelling clear showingTrackInfo, so a dialog that was
                // closed is not rebuilt after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_WAIT_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait dialog cancels the metadata task and removes the
                        // dialog, so the next showDialog creates it anew and onPrepareDialog
                        // starts a fresh lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored track fields into the
     * views. For the wait dialog it starts the metadata lookup for pendingTrackInfoItem, so
     * showing that dialog is what starts the work, also when the dialog is shown again after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title is shown as the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll position is restored only when the description section is visible;
                // the scroll is posted so it runs after the dialog has been laid out.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == TRACK_INFO_WAIT_DIALOG) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata from the item URL, unless
                // differsFromLastBadHtml rejects the URL, in which case the dialog opens with
                // TrackInfo2.none() and shows only the item's own fields.
                if (item.metadataSource.isLive()) {
                    if (differsFromLastBadHtml(item.url)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.none());
                    }
                } else {
                    // Local tracks are read either from the app's assets or from a file path, and
                    // both report through a TrackInfoMetadataCallback.
                    this.pendingTrackInfoItem = item;
                    TrackInfoMetadataCallback listener = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset name only when set and
                            // non-empty: folder "audio" and url "a.mp3" give "audio/a.mp3", while
                            // a null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task state is cleared before
                            // TrackInfoReadyRunnable is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoReadyRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // No pending item is left to look up, so TrackInfoFailedRunnable is posted
                // instead.
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    // Shows heading, line and text of one track info section when the value is not empty, hides them otherwise.
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // A null value and an empty string both count as missing and hide the whole section.
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        // The caller uses this to decide whether the description is shown and needs its scroll
        // position back, so a missing text view counts as not shown even when there is a value.
        return hasValue && text != null;
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title becomes the item
     * title, two line separators and the stream name, and a status block is built; without it only
     * the item title and description remain. Artist, album and year are set to empty here.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        // TrackInfo2.none() is compared by reference, so only that exact object takes the plain
        // branch.
        if (metadata != null && metadata != TrackInfo2.none()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getName().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getName();
            } else {
                trackInfoTitle = item.title;
            }
            // The status block has five lines joined by the platform line separator: online or
            // offline, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task state at once, then posts the dialog work to the handler, which was created
     * with the activity and so runs it on the main thread whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * A null URI gives false, so an item without a URL is treated like a known bad one and skips
     * the network fetch.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Inflates the menu, then pins or removes the share item and keeps or removes the refresh
     * item. When refresh is kept and a spinner was requested before the menu existed, the spinner
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Stored so that showRefreshAction and hideRefreshAction can swap its action view
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the list position on every pause so that refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause clears the mark again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Cancels any metadata lookup, stops the blink timer and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Called on return from the system write-settings screen. If writing is now allowed and a
     * sound request is pending, the next step asks for storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        int id = item.getItemId();
        // Items left unhandled here fall through to the superclass; shuffle items leave handled
        // false even after acting, so the superclass sees them too.
        boolean handled = false;
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the list can return to it after
                // the new playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled here only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action and the service class are both taken from the bound service,
                    // so nothing is sent before it has connected.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text comes first from the service's current track: the title wrapped in
                // listening_to, unless it is empty or the no_track text, then the URL when the
                // item shows it. Without a service track the playlist's current item goes through
                // buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem it = audioService.getCurrentItem();
                    if (it != null && it.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += it.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.urlAtCurrent());
                    }
                }
                // Falls back to listening_to with the app name when nothing else gave any text.
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index. These go to the activity's own preferences file, separate from the PREFS_NAME
     * file used for shuffle and repeat modes, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise just swaps in the current playlist, then
     * scrolls to the saved row. When needsRefresh is set and the service is bound, track 0 starts
     * if the service is stopped, or if it is paused on a different playlist.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            // Repopulate the list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253558));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore list position, if possible
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(playerPlaylist);
                // && binds tighter than ||: stopped starts track 0 in any case, while paused
                // starts it only when the service holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * True when the service's playlist is the same list as the activity's, whether or not it is
     * playing; false when either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Replaces the refresh item with a rotating action view; the animation is started through the
     * handler so the new view is in place first. Without a menu item yet, it only records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            handler.post(new AnimationStarter(MenuItemCompat.getActionView(refreshItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts the plain refresh icon back and drops any deferred spinner request.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 takes the active tint from the toolbar theme's primary colour; any other value is used as
     * it is. The inactive tint is the theme blended with the active tint, or equals the active
     * tint when no toolbar theme resolves. As an ARGB int, -1 is the same value as opaque white.
     */
    private void applyColorTheme(int activeColor) {
        if (activeColor == -1) {
            int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTint = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, resId));
            }
        } else {
            activeTint = activeColor;
        }
        inactiveTint = activeTint;
        int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtils.blendColor(ThemeUtils.themeFor(this, resId), activeTint);
        }
        ImageView buttonL = (ImageView) findViewById(R.id.play);
        if (buttonL != null) {
            buttonL.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonL = (ImageView) findViewById(R.id.pause);
        if (buttonL != null) {
            buttonL.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        buttonL = (ImageView) findViewById(R.id.prev);
        if (buttonL != null) {
            buttonL.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonL = (ImageView) findViewById(R.id.next);
        if (buttonL != null) {
            buttonL.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonL = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonL != null) {
            // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
            // updateRepeatIcon switch them to the active tint when a mode is on.
            buttonL.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        buttonL = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonL != null) {
            buttonL.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
         return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar colour of -1 leaves the control bar background as it was; the font colour is
     * always passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int fontColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(fontColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is younger than maxAge
     * milliseconds; the answer comes back as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PL_ACTION_LOAD, null, Audio253558.this, Audio253558_PlaylistManager.class);
        intent.putExtra(PL_EXTRA_FILENAME, "Audio253558_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static current playlist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PL_ACTION_SAVE, null, Audio253558.this, Audio253558_PlaylistManager.class);
        intent.putExtra(PL_EXTRA_FILENAME, "Audio253558_playlist.json");
        Audio253558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with this activity's id, modes and owner, hands it to the manager,
     * and asks it to fill it from the four resource arrays and save it afterwards. The expanded
     * broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PL_ACTION_EXPAND, null, getApplicationContext(), Audio253558_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio253558/playlist_729053_698257_253558";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio253558_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253558_track_files);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253558_track_titles);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253558_track_descriptions);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253558_track_types);
        intent.putExtra(PL_EXTRA_FILENAME, "Audio253558_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Gives the service the newly loaded playlist while keeping its place. Callers assign the
     * loaded list to the playlist field before calling, so the equality test compares the
     * service's list with the loaded one. The service's current item is mapped into the loaded
     * list, and the playback state is copied across.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist player = audioService.getPlaylist();
            if (player != null) {
                // The shared random state is reset before the service's playlist is replaced.
                Playlist.resetRandom();
                if (!player.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!player.isSameAs(loaded)) {
                        return;
                    }
                    // Map the loaded track back to the player's track.
                    int index = player.getCurrentIndex();
                    // The service's index is kept when its item at that index is still the current
                    // item; otherwise the loaded list is searched, first by item and then by URL.
                    // Example: the service says index 3, but its current item now sits at 5 in the
                    // loaded list, so the search gives 5.
                    if (index == -1 || !AudioItem.isSameTrack(player.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Indices that the loaded list rejects, such as -1 from a failed search, leave
                    // its current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once the time view has been looked up; the time is then left
     * visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this activity's playlist;
     * broadcasts about another list are ignored. State changes update the title, buttons, seek bar
     * and blink, then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to be an exact PlaybackState name; a missing or
                    // unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button and resets the bar and time to the
                        // start of the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlink();
                            break;
                        // Paused brings the play button back and starts the elapsed time blinking.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlink();
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop sets it to null.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            stopBlink();
                            // A real track title is cleared on stop, but the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // recyclerView is set in onCreate, so it is there whenever this receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // The service reports the new position in the same units the seek
                            // bar's max came from, its duration.
                            int position = intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String title = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");
                            // An empty or missing text shows no_track. A real text arriving while
                            // the service is stopped blanks the title instead, as long as the
                            // current title is not the no_track text.
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.no_track);
                            } else {
                                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                            setTrackTitle(title);
                        } else {
                            if ("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                if ("com.mivorio.dev698257.app729053.broadcast.ERROR".equals(action)) {
                                    String error = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
                                    if (error != null) {
                                        // Error text from the service replaces the track title.
                                        setTrackTitle(error);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded results adopt the manager's current
     * playlist with the saved modes, sync it with the service and redraw; not-loaded starts an
     * expansion; an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateAudio;

            String action = intent.getAction();
            if (PL_ACTION_PLAYLIST_LOADED.equals(action)) {
                updateAudio = true;
                // Worked out before the playlist is replaced, against the old list: no service
                // gives false, a service with no playlist gives true, and a service on another
                // playlist gives false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateAudio = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist temp = Audio253558_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // The saved shuffle and repeat modes win over whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is saved again so that it keeps the modes just applied.
                    savePlaylist();

                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this list makes the time blink again right after the
                        // load.
                        startBlink();
                    }
                }
            } else {
                if (PL_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                    // Nothing usable was saved, so the playlist is expanded from resources.
                    expandPlaylist();
                } else if (PL_ACTION_PLAYLIST_EXPANDED.equals(action)) {
                    updateAudio = true;
                    if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        updateAudio = false;
                    }
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    Playlist temp = Audio253558_PlaylistManager.getCurrentPlaylist();
                    if (temp != null) {
                        playlist = temp;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(loadShuffleMode());
                        updateRepeatIcon(loadRepeatMode());

                        if (updateAudio) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // The spinner stops here whether or not the manager returned a playlist.
                    hideRefreshAction();
                } else if (PL_ACTION_PLAYLIST_SAVED.equals(action)) {
                } else if (PL_ACTION_PLAYLIST_ERROR.equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // The status extra has to be an exact PlaylistStatus name, or valueOf
                        // throws.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * statusText is updated before the view so that saving state and the receiver's comparisons
     * see the new title even when no title view is found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the seek bar again and enables it only while the service holds this playlist. When the
     * service has a track, it sets max to the duration, shows position and total time, starts the
     * once-a-second poll if playing and installs a listener that seeks on user drags; otherwise
     * the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    int position;
                    seekBar.setMax(duration);
                    // A title view that has not been looked up yet means the title was not set
                    // since the last reset, so the service's track title is shown.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 from the service shows the start of the track.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek; progress set by the poller or the
                                // receiver reports fromUser false and is skipped.
                                if (fromUser == true && audioService != null) {
                                    // While the service is on another playlist a drag only moves
                                    // the time text and does not seek.
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                        }
                );
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Formats a track for sharing. A title gets artist, album and year in brackets, whichever are
     * present, then the URL when the item shows it; without a title the URL alone is used.
     * Non-empty text is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                // Example: title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)"; with only the year it is "Song (1999)"; with none of the three the
                // brackets are left out.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += trackArtist;
                        if (haveAlbum)
                            nowPlaying += ", " + trackAlbum;
                        if (haveYear)
                            nowPlaying += ", " + trackYear;
                    } else if (haveAlbum) {
                        nowPlaying += trackAlbum;
                        if (haveYear)
                            nowPlaying += ", " + trackYear;
                    } else if (haveYear) {
                        nowPlaying += trackYear;
                    }
                    nowPlaying += ")";
                }
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }

        // An empty text stays empty, so callers' length checks fall back.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Only expandable playlists do anything on restart. After showing an interstitial, an expanded
     * status expands again, a saved status reloads with a one-day max age, and other statuses
     * leave things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.showInterstitial();
            PlaylistStatus status = Audio253558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge;
                    maxAge = TimeUnit.DAYS.toMillis(1);
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    /**
     * The pause button shows only while playing this activity's playlist; in every other case the
     * play button shows. Example: the service plays another playlist, so isPlaying is true but
     * play is shown here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean thisPlaylist = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time views are looked up lazily, since some callers run before or after the views are
     * cached.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Dispatches taps from the control bar. Play hands the activity's playlist to the service and
     * starts its current track, or track 0 without a playlist. Previous and next go through the
     * service when it holds this playlist, otherwise they only move the activity's own cursor and
     * redraw the rows. Shuffle flips the saved mode and repeat steps through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets the activity's playlist before the play intent, so play
                    // starts from this list even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without the service on this list, only the highlighted row changes; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's field, so it matches what
                // the icon shows.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through off, track and playlist
                Playlist.RepeatMode repeatModes = loadRepeatMode();
                // Example: a saved ONE_TRACK turns into ALL_TRACKS and shows the
                // repeating_all_songs toast.
                switch (repeatModes) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon and saves it under
     * REPEAT_MODE in PREFS_NAME. A null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image;

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the next call, since an image view holds one
                    // colour filter at a time.
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, shuffling
     * each in SHUFFLE mode, then updates the icon and saves the mode under PLAYLIST_MODE. The
     * service's list is shuffled on its own only when there is no activity list or it does not
     * match that list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist player = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            player = audioService.getPlaylist();
        }
        if (player != null) {
            player.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !player.matches(playlist))) {
                player.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. A saved name that is not a RepeatMode makes
     * valueOf throw. The fallback to the playlist, the service and then OFF applies only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings;
        Playlist.RepeatMode mode = null;

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL;
     * package-private so the metadata callback can call it.
     */
    Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub;
        MenuItem item2;
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                item2 = sub.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                int resId = 0;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item2 = sub.findItem(resId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Evaluates to "audio_event".
     */
    static private final String EVENT_NAME = "Audio".toLowerCase() + "_event";

    private static String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Negative positions are ignored; others start playing that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the row position as its item id
     * and an action as its group id, which is how onContextItemSelected finds the track. The
     * ringtone entry also needs the device to have a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(RINGTONE_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the context menu entries; onContextItemSelected switches on them, so they have
     * to stay distinct.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_FOR_INDEX_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int CLEAR_PROGRESS_GROUP_ID = 18;
    private static final int DELETE_CACHED_GROUP_ID = 19;

    /**
     * Runs the chosen context action on the track whose index is the item id; an id of -1 and
     * unknown groups go to the superclass. Sound types 1, 2 and 3 stand for ringtone, notification
     * and alarm, and the request also serves as the permission request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        boolean isCurrentTrack;
        boolean progressCleared;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Writing system settings is needed first; without it the user is sent
                            // to the settings screen and the request resumes in onActivityResult.
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem temp = playlist.getItem(trackIndex);
                        if (temp != null) {
                            temp.metadataSource.isLive();
                            pendingTrackInfoItem = temp;
                            // The item is stored before the wait dialog is shown, because
                            // onPrepareDialog reads it to start the lookup.
                            showDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are fetched; without a bound cache
                        // service the request goes to AudioCacheService as an intent with autoplay
                        // on.
                        if (it != null && it.isDownloadable() && !it.metadataSource.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(it.url, false, true);
                            } else {
                                Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, it.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(trackIndex);
                        if (it != null && it.isDownloadable() && !it.metadataSource.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(it.url, false, false);
                            } else {
                                Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, it.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem temp = playlist.getItem(trackIndex);
                        if (temp != null) {
                            cacheService.cancelDownload(temp.url);
                        }
                    }
                    break;
                case PLAY_GROUP_ID:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_FOR_INDEX_GROUP_ID:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds.
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CLEAR_PROGRESS_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        progressCleared = false;
                        // The current track is also rewound in the player; another track only has
                        // its stored position reset, and that needs the cache service.
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(trackIndex), 0);
                            }
                            progressCleared = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(trackIndex), 0);
                                progressCleared = true;
                            }
                        }
                        if (progressCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHED_GROUP_ID:
                    if (playlist != null) {
                        AudioItem it = playlist.getItem(trackIndex);
                        if (it != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(it.url);
                                // The direct delete leaves the switch at once, so the intent below
                                // is sent only when no cache service is bound; the action counts
                                // as handled either way.
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, it.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Moves the playlist cursor to the index and, when the adapter has an item there and the
     * service is bound, gives the service this playlist and starts that track. Without an item
     * nothing is sent to the service, though the cursor has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = null;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(playIntent);
                // Cleared so that updateSeekBar takes the new track's title from the service.
                trackTitleView = null;
                // While the first bind is still pending the play intent doubles as the bind
                // intent; otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST.equals(action)) {
                RINGTONE_ERROR_BROADCAST.equals(action);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * none does.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request, then either sets the sound at once when storage permission is held or
     * asks for it. When the system suggests a rationale, a dialog explains first; its OK asks with
     * pendingRequestCode and any other choice drops the request.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio253558.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound type is the request code, so onRequestPermissionsResult can tell which
                // sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so the pending pair goes back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 set the matching sound for the pending track when the first result is a grant;
     * an empty result array does nothing. The pending pair is reset after any code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks whether the app may write system settings
     *
     * @return true if the permission is granted, otherwise false
     */
    private boolean canWriteSettings() {
        boolean permission;
        // Before API 23 there is no runtime check for writing settings, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        } else {
            permission = true;
        }
        return permission;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; the answer comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev698257.app729053"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the back key or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams cannot be set,
     * and neither can a ringtone on a device without a phone radio; otherwise SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem nowPlaying = null;
            if (playlist != null) {
                nowPlaying = null;
                if (playlist.isValidIndex(trackIndex)) {
                    nowPlaying = playlist.getItem(trackIndex);
                }
                if (nowPlaying != null) {
                    if (nowPlaying.metadataSource.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio253558.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM", nowPlaying);
                        intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass the type from setAsSound, which is always one of the three RingtoneManager
     * types; anything else throws.
     */
    private String getSoundTypeName(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Brings cache entries in line with the playlist on a background thread and returns whether
     * any entry changed. Expired entries lose their cached flag unless keepExpired is set and the
     * file still exists; queued items download when the queue is on; PLAYING or STREAMING entries
     * that are not the current track go back to STOPPED. The loop checks isCancelled on each pass.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio253558 activity;

        @Override
        protected final Object doInBackground(Object[] task_params) {
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepExpired = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another playlist AudioItem.empty() is used as the
                    // current item, and isPlayingThisPlaylist keeps the current-track marking
                    // below from running.
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    AudioItem item;
                    String uri;
                    boolean isItemPlaying;
                    CacheItem cacheItem;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            isItemPlaying = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                boolean fileOk = false;
                                // Example: an expired entry whose file still exists keeps its flag
                                // only while keepExpired is true; with keepExpired false it is set
                                // to false even though the file is there.
                                if (cacheItem.expired) {
                                    if (keepExpired) {
                                        fileOk = isCachedFileAvailable(activity, uri);
                                    }
                                }
                                if (cacheItem.expired) {
                                    if (!fileOk) {
                                        activity.cacheService.putBoolean(uri, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.metadataSource.isLive()) {
                                            activity.cacheService.download(item.url, false, false);
                                        }
                                    }
                                } else {
                                    if (state == CacheItem.CacheItemState.PLAYING ||
                                            state == CacheItem.CacheItemState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isItemPlaying) {
                                            activity.cacheService.putItem(uri, CacheItem.CacheItemState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused; a stopped service leaves it
                            // alone.
                            if (isPlayingThisPlaylist && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.putItem(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    modified = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.putItem(uri, CacheItem.CacheItemState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the expiry check runs.
                    int count = activity.playlist.size();
                    AudioItem item;
                    String uri;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).expired
                                    && !(keepExpired && isCachedFileAvailable(activity, uri))) {
                                activity.cacheService.putBoolean(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object task_result) {
            // The result is the Boolean built in doInBackground; rows are redrawn only when
            // something changed and the task was not cancelled.
            boolean modified = (Boolean) task_result;
            if (!isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache service maps a URI to a local file path, and the check is whether that file
     * exists; a null or empty URI counts as not available.
     */
    private static boolean isCachedFileAvailable(Audio253558 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getString(uri)).exists();
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound cache service, set in cacheConnection; null until it connects, and context actions
     * fall back to intents while it is null.
     */
    private AudioCacheService cacheService;

    private ItemCache cacheBinding;

    private boolean cacheServiceBoundFlag;

    /**
     * On connection it takes the service from the binder, refreshes the seek bar and blink, then
     * settles the playlist. A service with no tracks gets this activity's list without autoplay; a
     * service holding the same playlist has its own instance adopted by the activity and adapter,
     * so both share one cursor; a service on another list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            updateSeekBar();

            // A service paused on this playlist starts the blink as soon as it connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist player = audioService.getPlaylist();
                if (player == null || player.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(player)) {
                    playlist = player;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(player);
                    }
                }
                // A pending refresh starts track 0 now that the service is there.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and unknown modes show
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * When the cache service connects it switches to this activity's cache file, so its entries
     * are kept apart from other lists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBoundFlag = true;
            cacheService.switchCache("Audio253558_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBoundFlag = false;
            cacheBinding = null;
        }
    };

    /**
     * Ids for the two managed dialogs, matched in onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_WAIT_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Written by TrackInfoResultListener.onError and saved with the instance state under
     * "LastBad7Html"; volatile so a write from a background thread is seen on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Track whose info is being looked up; non-null means a lookup is pending or running, and it
     * is parcelled on save so the lookup restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Request code for the write-settings screen, kept apart from the sound request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * -1 means no request; 1, 2 and 3 mean ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;

    /**
     * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private static final String PREFS_NAME = "com.mivorio.dev698257.app729053.AudioActivity";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev698257.app729053.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev698257.app729053.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev698257.app729053.extra.AUTOPLAY";
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD";

    /**
     * Actions broadcast by SetRingtoneService that SetRingtoneReceiver listens for.
     */
    private static final String RINGTONE_SET_BROADCAST = "com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_BROADCAST = "com.mivorio.dev698257.app729053.SetRingtoneService.ERROR";

    private static final String PL_EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";

    /**
     * Actions sent to the playlist manager; each carries PL_EXTRA_FILENAME naming the JSON file.
     */
    private static final String PL_ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.LOAD";
    private static final String PL_ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.SAVE";
    private static final String PL_ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.EXPAND";

    /**
     * Broadcasts from the playlist manager handled in PlaylistManagerReceiver.
     */
    private static final String PL_ACTION_PLAYLIST_LOADED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PL_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PL_ACTION_PLAYLIST_SAVED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PL_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PL_ACTION_PLAYLIST_ERROR = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.ERROR";

    // Handler for runnables in case needed.
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Fields shown by the track info dialog. fillTrackInfo or TrackInfoMetadataCallback fills
     * them, onPrepareDialog reads them, and they are saved across recreation.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoDescription;

    /**
     * Finishes a lookup for an asset or file track: closes the wait dialog and the spinner, copies
     * artist, album and year from the metadata, or empty strings when it is null, and opens the
     * info dialog with the item's own title and description.
     */
    final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio253558 audio;
        final AudioItem item;

    	TrackInfoMetadataCallback(Audio253558 audio, AudioItem item) {
    		this.audio = audio;
            this.item = item;
    	}

    	@Override
    	public final void onMetadataLoaded(TrackInfo info) {
            audio.removeDialog(TRACK_INFO_WAIT_DIALOG);
            audio.hideRefreshAction();
            audio.trackInfoTitle = item.title;
            if (null != info) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshPlaylistView();
            audio.showingTrackInfo = true;
            audio.loadShuffleMode();
            audio.showDialog(TRACK_INFO_DIALOG);
    	}
    }

    /**
     * Delivers a live stream lookup: a result goes to showTrackInfo, while an unparsable or
     * connection error records the received text in lastBadHtml.
     */
    final class TrackInfoResultListener implements MetadataFetchTask.OnResultListener {
        final Audio253558 audio;
        final AudioItem item;

    	TrackInfoResultListener(Audio253558 audio, AudioItem item) {
    		this.audio = audio;
            this.item = item;
    	}

    	@Override
    	public final void onResult(TrackInfo2 result) {
    		audio.showTrackInfo(item, result);
    	}

    	@Override
    	public final void onError(String html, int reason) {
    		// Only these two error codes keep the received text
    		switch (reason) {
    		case MetadataFetchTask.ERROR_UNPARSABLE:
    		case MetadataFetchTask.ERROR_CONNECTION:
                audio.lastBadHtml = html;
    			break;
    		}
    	}
    }
}
