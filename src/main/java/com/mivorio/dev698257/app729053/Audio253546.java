/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService whose broadcasts update the seek bar, buttons and title. The playlist is either
 * built straight from resource arrays or, when expandable, loaded or expanded by
 * Audio253546_PlaylistManager; those results arrive through PlaylistManagerReceiver and are handed
 * to the service by adoptPlaylist. onStart binds the service and registers three receivers, and
 * onStop saves the playlist and releases them, so each is null-checked before setup. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the local and the service
 * playlists. Context-menu actions set ringtones after a write-settings and storage permission
 * chain, share text, manage cached downloads and show track info through dialog 3 and then dialog
 * 2.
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

/**
 * Implements the click, row-click and context-menu-creator callbacks itself, so taps on the
 * control buttons, on list rows and long presses on rows all come back into methods of this
 * activity.
 */
public class Audio253546 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Set when playerConnection connects and cleared in onDestroy; because binding is
     * asynchronous, every use checks for null or goes through isPlayingPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * Kept by cacheConnection; the cache actions test audioCacheService itself, and when it is
     * null they fall back to starting AudioCacheService with an intent instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null means not currently
     * registered, which is what onStart tests before registering again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list this screen shows. It is replaced by manager results and, in onServiceConnected, by
     * the service's own instance when both describe the same playlist, so the activity and the
     * service can end up sharing one object.
     */
    private Playlist playlist;
    private ItemCache playlistLoader;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Only cancelled and cleared in onStop; the task reads the activity's playlist and services
     * from a background thread.
     */
    private TrackCacheSyncTask trackCacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so the value is shared by every instance of this activity in the process.
     */
    private static boolean sFirstLaunch = true;
    /**
     * pendingItemIndex and pendingRingtoneType carry one ringtone request across the settings
     * screen and the permission prompt; -1 in either means nothing is pending. The request methods
     * store the context-menu group (1 ringtone, 2 notification, 3 alarm) in pendingItemIndex and
     * the list position in pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    private int pendingRingtoneType = -1;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager;
     * saved in instance state, and when true onStop saves the playlist and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, setupList or the service connection starts track 0 once and then clears it;
     * onCreate always resets it to false.
     */
    private boolean pendingListRefresh;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default tints are white with alpha 0xdf in ARGB form; applyThemeColors replaces both once
     * theme or toolbar colours are known.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * serviceBound and serviceBinding together stop onStart from calling bindService a second time
     * while a bind is pending, and tell onStop that unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Mirrors the text last put in the track title by setTrackTitle; saved and restored so the
     * title survives recreation, and compared against the no_track string by the service receiver.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * All start false; each gates both the matching entry in onCreateContextMenu and its handler
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Non-null only while the options menu keeps its refresh item; showRefreshAction needs it to
     * attach the spinning action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * refreshActive records a spinner request made before the menu existed, so onCreateOptionsMenu
     * can show it later; needRefreshAction decides whether the refresh item is kept in the menu at
     * all.
     */
    private boolean refreshActive;
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's UI thread; the
     * track-info callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Static, so one reachability checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    // Track info dialog state
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track-info dialog; onSaveInstanceState writes them and
     * onCreate reads them back so a shown dialog keeps its content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and saved as a parcelable so a fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when the result arrives.
     */
    MetadataSource trackInfoTask;
    /**
     * Compared with a live stream URL by hasNewHtml; when equal, the server query is skipped and
     * empty info is shown. Declared volatile so a value written on another thread is visible here.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog should show its texts; the dialog's OK button and cancel
     * both reset it.
     */
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate replaces it with the app name string, which the share fallbacks use.
     */
    int appNameResId = -1;

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop only send the matching service action. Prev and next go
     * through the service when it is playing this playlist, otherwise they move the local cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (null == v)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Zero makes the service start the chosen track from its beginning rather than
                    // from a remembered offset.
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the value onStart passes when binding the service.
                    intent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlayingPlaylist is true only when audioService is non-null, so the service
                // calls below are guarded.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between just two modes: SEQUENTIAL goes to SHUFFLE, anything
                // else goes back to SEQUENTIAL; setShuffleMode saves the choice and shows the
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved
                // and announced by setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes,
     * since the control buttons can change the modes between openings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem itemToCheck = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                else
                    itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, which is also what stays checked if the stored mode
                // matches none of the cases.
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = repeatSubMenu.findItem(idToCheck);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices take effect only when a playlist exists; the shuffle choices set the mode but
     * leave handled false, so the superclass still receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // The share text prefers the service's current track title, skipped when it equals
                // the no_track string, followed by the item's URL when the item shows it. Example:
                // title "Song" and a shown URL "u" give the listening_to text for "Song" followed
                // by " u".
                String strNowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                            strNowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (strNowPlaying.length() > 0)
                                strNowPlaying += " ";
                            strNowPlaying += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    strNowPlaying = buildNowPlayingText(playlist.urlAtCurrent());
                }
                if (strNowPlaying.length() == 0) {
                    strNowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, strNowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, then asks the manager to rebuild the list from
                // resources, which also shows the spinner.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only shows a toast; no scrolling is done for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The item id carries the list position and the group id picks the action; an id of -1 falls
     * straight to the superclass and unknown groups return its answer at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: // RINGTONE
                    // Ringtone, notification and alarm follow one chain: if system settings can be
                    // written, go straight to the storage check, otherwise ask for write-settings
                    // first, and onActivityResult resumes the request afterwards.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    break;
                case 2: // NOTIFICATION SOUND
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    break;
                case 3: // ALARM SOUND
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    break;
                case 4: // SHARE
                    if (shareAllowed) {
                        // The intent is built only when the row's item exists; each failure path
                        // shows its own toast and sends nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String strNowPlaying = buildNowPlayingText(item2);
                                if (strNowPlaying.length() == 0) {
                                    strNowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, strNowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // TRACK INFO
                    if (playlist != null) {
                        // Stores the item and opens progress dialog 3; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.metadataSource.isLive();
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // CACHE THIS TRACK AND PLAY IT
                    // Caching is offered only for downloadable, non-live items. A bound cache
                    // service downloads directly; otherwise AudioCacheService is started with a
                    // DOWNLOAD intent carrying the URL and, for this group, AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.metadataSource.isLive()) {
                            if (audioCacheService != null)
                                audioCacheService.download(item2.url, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // CACHE THIS TRACK
                    // Same as the previous group but with autoplay false, so the track is only
                    // downloaded.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.metadataSource.isLive()) {
                            if (audioCacheService != null)
                                audioCacheService.download(item2.url, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                            audioCacheService.cancelDownload(item2.url);
                    }
                    break;
                case 14: // PLAY
                    // Groups 14 and 15 do the same thing: play the row through playTrackAt.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // PLAY
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // PAUSE
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; autoplay is switched off before the action is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // STOP
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // RESTART FROM THE BEGINNING
                    // For the service's current row this seeks to 0 and, with a cache service,
                    // clears the stored resume offset; for other rows only the stored offset is
                    // cleared, which needs the cache service. The rows are redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.putInt(playlist.urlAt(index), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.urlAt(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // DELETE CACHED FILE
                    // With a bound cache service the file is deleted directly and the break leaves
                    // the switch; otherwise AudioCacheService is started with a DELETE intent for
                    // the URL.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item2.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Layout hook used by the superclass while it creates the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then either starts the manager or builds the
     * playlist directly, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio253546_activity_title);

        // The control bar is inflated from its stub; NO_ID as the inflated id lets the inflated
        // root keep the id from its own layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null)
                controlStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without null checks in several handlers, so the layout must provide
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = R.string.app_name;

        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when a fetch or the info dialog was active before recreation;
        // it lowers the load age limit to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingListRefresh = false;

        // While the manager is not loading, expandability is decided from the resource arrays.
        if (!Audio253546_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio253546_track_types, R.array.Audio253546_track_files);

            // Load playlist or expand for the first time.

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed
                // instead when a track-info dialog or fetch is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio253546/playlist_729053_698257_253546";
                expander = expander.withTracks(this
                        , R.array.Audio253546_track_files
                        , R.array.Audio253546_track_titles
                        , R.array.Audio253546_track_descriptions
                        , R.array.Audio253546_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {

            // The playlist manager is already working; its results arrive
            // through PlaylistManagerReceiver.

            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253546_track_types, R.array.Audio253546_track_files);
            if (Audio253546_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary colour, and if that theme cannot
     * be resolved the previous accentColor stays. Because -1 is also the int value of opaque white
     * (0xffffffff), a white colour passed in is treated the same way. iconTint blends the accent
     * with the theme and tints only the shuffle and repeat icons.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        this.iconTint = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.iconTint = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), this.accentColor);

        // Tint the player controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.accentColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.accentColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.accentColor);
    }

    /**
     * Colours the control bar with the toolbar colour unless it is -1, then re-tints the controls
     * from the toolbar text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(toolbarTextColor);
    }

    /**
     * Reads the player type, binds the service once, and registers the three receivers that onStop
     * removed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart or a playTrackAt call before the
            // connection arrives does not bind again.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev698257.app729053.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter inf = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
            inf.addAction("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED");
            inf.addAction("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED");
            inf.addAction("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED");
            inf.addAction("com.mivorio.dev698257.app729053.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, inf);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter inf = new IntentFilter("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET");
            inf.addAction("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, inf);
        }

        if (playlistManagerReceiver == null) {
            // The manager receiver covers loaded, not loaded, saved, expanded and error results;
            // these are how asynchronous playlist work reaches the activity.
            IntentFilter inf = new IntentFilter("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            inf.addAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            inf.addAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            inf.addAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            inf.addAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, inf);
        }

        // Brings the seek bar up to date right away; before the service connects this just
        // disables it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving, but not while the manager reports it
        // is still loading.
        if (playlistExpandable && !Audio253546_PlaylistManager.isLoading(this))
            savePlaylist();

        if (trackCacheSyncTask != null) {
            trackCacheSyncTask.cancel(true);
            trackCacheSyncTask = null;
        }

        // Binding, the receivers and cached views are released here and set up again in onStart,
        // so onStart checks each one for null. A pending binding is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
        // restart; the spinner is removed because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist depending on the manager's last status.

        if (playlistExpandable) {
            // After a restart, an expandable playlist is rebuilt according to the manager's last
            // status: re-expanded if it was EXPANDED, reloaded with a one-day age limit if it was
            // SAVED, and left alone otherwise.
            AdManager.showInterstitial();
            PlaylistStatus status = Audio253546_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Translates service broadcasts into control updates, but only while the service is playing
     * this activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets position and buttons, stops blinking, and blanks the
                        // title unless it already shows the no_track text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button and sets the position
                        // to 0:00 before playback starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after every state change so per-row playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the seek bar and time label only when the seek bar has
                    // been found.
                    int pos = intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is stopped and the title already shows something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev698257.app729053.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results to the screen: loaded and expanded playlists replace the local one,
     * a failed load triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateAudio is worked out before playlist is replaced, so it compares the
                // service's list with the previous local list; it is true only with a non-null
                // audioService.
                boolean updateAudio = false;
                if (audioService != null)
                    updateAudio = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio253546_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // The stored shuffle and repeat modes override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    setupList();
                    updateModeIndicators();

                    // Writes the adopted playlist back through the manager.
                    savePlaylist();

                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time label starts blinking
                    // again.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudio = false;
                if (audioService != null)
                    updateAudio = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio253546_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    setupList();
                    updateModeIndicators();
                    if (updateAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must name a PlaylistStatus exactly, since valueOf throws
                // otherwise; only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback state on a background thread,
     * returning true when any entry changed so onPostExecute can redraw the rows.
     */
    final class TrackCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio253546 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a playlist or a bound cache service there is nothing to compare, so false is
            // returned and nothing is redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean result = false;
            final boolean cacheEnabled = CacheSettings.isCleanupEnabled();
            final boolean autoDownload = CacheSettings.isQueueEnabled();
            if (activity.audioService != null) {
                final boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is used as the
                // comparison item for every row.
                final AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String cacheUri = item.url;
                    final boolean isCurrentItem = item.isSameTrack(currentItem);
                    if (activity.audioCacheService.contains(cacheUri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                        // An expired entry whose file is not found is marked false; with cleanup
                        // disabled fileExists stays false, so every expired entry is marked.
                        if (cacheItem.expired) {
                            boolean fileExists = false;
                            if (cacheEnabled) {
                                fileExists = activity.isCachedFile(cacheUri);
                            }
                            if (!fileExists) {
                                activity.audioCacheService.putBoolean(cacheUri, false);
                                result = true;
                            }
                        }
                        final CacheItem.CacheItemState cacheItemState = cacheItem.state;
                        // Queued entries are downloaded only with the queue setting on and only
                        // for downloadable, non-live items.
                        if (autoDownload
                                && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                            if (item.isDownloadable() && !item.metadataSource.isLive()) {
                                activity.audioCacheService.download(item.url, false, false);
                            }
                        } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING
                                || cacheItemState == CacheItem.CacheItemState.STREAMING)
                                    && (!isPlaylistActive || !isCurrentItem)) {
                            activity.audioCacheService.putItem(cacheUri, CacheItem.CacheItemState.STOPPED);
                            result = true;
                        }
                    }
                    // The current track's entry is set from the live player: STREAMING or PLAYING
                    // while playing, PAUSED while paused, otherwise left as is.
                    if (isPlaylistActive && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.putItem(cacheUri, CacheItem.CacheItemState.STREAMING);
                            } else {
                                activity.audioCacheService.putItem(cacheUri, CacheItem.CacheItemState.PLAYING);
                            }
                            result = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.putItem(cacheUri, CacheItem.CacheItemState.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // Without a player service only the expiry pass runs.
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    final String cacheUri = item.url;
                    if (activity.audioCacheService.contains(cacheUri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                        if (cacheItem.expired) {
                            boolean fileExists = false;
                            if (cacheEnabled) {
                                fileExists = activity.isCachedFile(cacheUri);
                            }
                            if (!fileExists) {
                                activity.audioCacheService.putBoolean(cacheUri, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skipped after cancellation or when nothing changed, which avoids a needless redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels a running track-info fetch and stops the blink timer so neither touches the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live dialog view only
     * while the info dialog is shown; otherwise the key is absent and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback cursor each time the screen leaves
        // the foreground.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Keeps the share item only when shareMenuVisible is true, and keeps the refresh item only
     * when needRefreshAction is true; a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in iconTint; SHUFFLE keeps the
     * current drawable and switches it to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it for SHUFFLE. The service's playlist gets
     * the same mode and, for SHUFFLE, its own shuffle only when there is no local playlist or it
     * does not match the local one. The mode is then shown, stored and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.matches(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // Same preference file and key that getShuffleMode reads, so this choice wins over any
        // playlist's own mode.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and unknown modes show the plain icon in iconTint; ONE_TRACK shows the single-repeat
     * icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            switch (mode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the icon ends up in
                    // accentColor.
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, either of which may be absent, then
     * shows, stores and optionally toasts it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is active on this activity's playlist; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the pending request, then explains why system settings must be writable. OK opens the
     * write-settings screen for this package with request code 50, whose result onActivityResult
     * handles; any other button or cancel clears the pending request.
     */
    private void requestSettingsPermission(int ringtoneImportance, int showRequest) {
        pendingItemIndex = ringtoneImportance;
        pendingRingtoneType = showRequest;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingItemIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev698257.app729053"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingItemIndex = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * When storage writing is already granted, the ringtone is set at once and the pending request
     * cleared. Otherwise the permission is requested with the group number as request code, after
     * an explanation dialog when the system says one should be shown; onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStoragePermission(int ringtoneImportance, int showRequest) {
        pendingItemIndex = ringtoneImportance;
        pendingRingtoneType = showRequest;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingItemIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingItemIndex holds the group number here, so the request
                                // code matches the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio253546.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingItemIndex);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingItemIndex = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneImportance);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
            // values set nothing.
            switch (ringtoneImportance) {
                case 1:
                    setRingtone(showRequest, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(showRequest, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(showRequest, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingItemIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePreferences under listIndex.
     */
    void setupList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253546);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on some
            // other playlist, and is cleared once checked.
            if (pendingListRefresh && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    /**
     * The stored name wins. Enum.valueOf throws rather than returning null, so the fallback chain
     * to the playlist, the service and finally OFF runs only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Moves the local cursor, then plays only when the adapter has an item at that position and
     * the service is available. The title view is dropped so updateSeekBar sets the new title; if
     * the service is not bound yet, the play intent is also used to bind it.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) turned into 0, plus the playlist's
     * player state and current index; nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service exists and holds the same playlist as this activity, which is the
     * guard most playback handlers use.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when the cache service has a path for the URI and a file exists at that path.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Resets Playlist's shared random state before the index is mapped.
                Playlist.resetRandom();
                // When the service's list differs from the local one and is not even the same
                // playlist as the new one, the method returns early and the service keeps its own
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URL. Example: a current item found only by URL at row 4 selects row
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so row marks match what is
                // actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect the activity takes the service, refreshes the seek bar and blinking, then either
     * gives an empty service this playlist or, when the service already plays the same playlist,
     * adopts the service's instance so both share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioPlaylist);
                    if (isPlayingPlaylist) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A pending refresh starts track 0 now that the service is available.
                if (pendingListRefresh) {
                    playTrackAt(0);
                    pendingListRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to this screen's own cache file; on disconnect the
     * bound flag and playlistLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio253546_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; nothing happens until
     * that view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping also forces the time label visible, since the timer may stop while the label is
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up only if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up on every call. It is disabled unless the service plays this
     * playlist; otherwise range, position and duration come from the service, with -1 shown as
     * 0:00, and a one-second refresh starts while playing. The listener seeks only for user drags
     * on this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTrackTitle());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * until the service stops playing or the seek bar is dropped.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores a freshly built playlist as the manager's current one, then starts the EXPAND action
     * with the resource ids and the file name, asking the manager to save after expanding, and
     * shows the spinner until a result broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253546_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio253546/playlist_729053_698257_253546";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio253546_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253546_track_files);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253546_track_titles);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253546_track_descriptions);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253546_track_types);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253546_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only within maxAgeMillis; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.LOAD", null, this, Audio253546_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253546_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.SAVE", null, this, Audio253546_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253546_playlist.json");

        // The playlist is passed through the manager's static slot, so it must be set before the
        // SAVE intent is started.
        Audio253546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requires mounted external storage, a valid row and a non-live item; a phone ringtone also
     * needs telephony hardware, while notification and alarm sounds do not. Each failure shows a
     * toast; success starts SetRingtoneService with the item, folder and type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.metadataSource.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the refresh item present, it gets a rotating action view started through the handler;
     * without it, refreshActive records the request so onCreateOptionsMenu can show the spinner
     * later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            handler.post(new AnimationStarter(android.support.v4.view.MenuItemCompat.getActionView(refreshMenuItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
            refreshActive = false;
        } else {
            refreshActive = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshActive = false;
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The time views are looked up once and then reused; onStop does not clear these two.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private Toast toast = null;

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch and removes the dialog so it is built afresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case 2: // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // Getting Track Info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Fills dialog 2 from the stored texts, hiding each section's heading, line and text when its
     * value is empty. Preparing dialog 3 starts the fetch for pendingTrackInfoItem, and every
     * fetch path ends in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track Info Dialog
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be clamped to the old height.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {  // Getting Track Info
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For a live stream the server is queried only when hasNewHtml allows it;
                // otherwise empty info is shown straight away.
                if (item.metadataSource.isLive()) {   // Live streams: ask the stream server for its status
                    if (hasNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        TrackLoadListener trackLoadListener = new TrackLoadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(trackLoadListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        onTrackInfoReady(item, TrackInfo2.none());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoLoadedListener infoLoadedListener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(infoLoadedListener);
                        trackInfoTask = metadataTask;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder prefixed when it is non-empty.
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; an empty
                            // or missing folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and the track is shown through a posted runnable.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackRunnable(this, item));
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoLoadedListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted instead of a fetch.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * With server info, the title gets the server name after a blank line and the status lines are
     * built as online or offline, listeners, peak, maximum and bitrate. Without it, only the item
     * title is kept; artist, album and year are always cleared and the description comes from the
     * item.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 result) {
        if (result != null && result != TrackInfo2.none()) {

            String lineBreak = System.getProperty("line.separator");

            String serverTitle = result.getName();
            if (serverTitle.length() > 0)
                trackInfoTitle = item.title + lineBreak + lineBreak + serverTitle;
            else
                trackInfoTitle = item.title;

            StringBuilder buffer = new StringBuilder();

            buffer.append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            buffer.append(lineBreak);

            buffer.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            buffer.append(lineBreak);

            buffer.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            buffer.append(lineBreak);

            buffer.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            buffer.append(lineBreak);

            buffer.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = buffer.toString();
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
     * Clears the task fields at once, then on the handler replaces progress dialog 3 with info
     * dialog 2, reset to the top.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; with no saved value every
     * non-null URL passes.
     */
    private boolean hasNewHtml(String url) {
        String savedHtml = lastBadHtml;
        return url != null && (savedHtml == null || !url.equals(savedHtml));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Adds menu entries whose group id picks the action and whose item id is the row position.
     * Invalid rows get no entries, and the ringtone entry also needs telephony hardware.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = null;

        item = playlist.getItem(position);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (item != null)
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts exist, adds the URL when the item
     * shows it, and falls back to the URL when there is no title. Example: title "Song", artist
     * "A", year "1999" give "Song (A, 1999)", wrapped in the listening_to string; nothing gives
     * "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (haveYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before Android M, apps need no special grant to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports true when no TelephonyManager is available; otherwise it is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Request 50 returns from the write-settings screen: if writing is now allowed, the stored
     * group and position continue to the storage check; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingItemIndex != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingItemIndex, pendingRingtoneType);
                }
            } else {
                pendingItemIndex = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone group, and pendingRingtoneType still holds the row
     * position; a grant sets that row for the matching type. Both pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingItemIndex = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; any other position is passed to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}
