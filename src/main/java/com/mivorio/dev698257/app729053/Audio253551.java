/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService through play, pause,
 * previous and next buttons, a seek bar, shuffle and repeat toggles, and per-row context menus.
 * The playlist is either built at once from resource arrays or asked of
 * Audio253551_PlaylistManager with LOAD or EXPAND intents, whose outcome comes back as broadcasts
 * to PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop unbinds and unregisters them; in between, AudioServiceReceiver turns service broadcasts
 * into button, title and seek bar updates. Shuffle and repeat modes live in a named
 * SharedPreferences file, while scroll position, player state and current track go to the
 * activity's own preferences. Setting a track as ringtone, notification or alarm sound first
 * passes a write-settings check and a storage permission request, then starts SetRingtoneService.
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
 * Registered as click listener for the control buttons, and handed to PlaylistAdapter as both its
 * row click listener and its context menu creator, so row taps reach onItemClick and long presses
 * reach onCreateContextMenu.
 */
public class Audio253551 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean debugMode = true;

    /**
     * Cache file name given to the cache service through switchCache as soon as
     * cacheServiceConnection connects, so the cache entries read by CacheSyncTask belong to this
     * activity's list.
     */
    private static final String CACHE_FILENAME = "Audio253551_cache.dat";

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, defined as an XML array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static ParentReachability shared by every instance, asking about the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Set by onToolbarSwatchReady whenever the swatch gives a color other than -1, and used there
     * as the background of the music controls bar.
     */
    private int toolbarColor;

    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * Starts at -1, meaning not fetched yet; onCreate fills it once from AppInfo.getAccentColor,
     * and the value is passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int appIcon = -1;
    /**
     * The pending sound request: 1 ringtone, 2 notification sound, 3 alarm, matching the menu
     * group ids. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row waiting for a permission outcome; set together with pendingRequestCode and
     * reset with it to -1 after every grant, denial or cancel.
     */
    private int pendingItemIndex = -1;
    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh action; it follows
     * playlistExpandable and survives recreation through the instance state bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;  // True if the playlist is expandable
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 once both a playlist and
     * a service are present, and clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Builds the event name from the lowercased activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null until built in onCreate or received from the playlist manager; nearly every method
     * checks it. It is replaced whole on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and
     * onServiceConnected may swap it for the service's own instance.
     */
    private Playlist playlist = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both colors keep this value only until applyColors runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Works out the two tints and applies them to the control bar. An accent of -1 means take the
     * primary color of the toolbar theme; any other value is used as is. The inactive tint blends
     * the toolbar theme with the accent, or equals the accent when no toolbar theme resolves.
     * Play, pause, previous, next and the time and title texts get the accent, while shuffle and
     * repeat indicators get the inactive tint. Views missing from the layout are skipped.
     */
    private void applyColors(int accent) {
        // onCreate passes -1, and onToolbarSwatchReady passes whatever accent the swatch reports.
        // If no toolbar theme resolves, accentColor keeps its earlier value.
        if (accent == -1) {
            // Take the accent color from the toolbar theme.
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, theme));
            }
        } else {
            accentColor = accent;
        }
        // Starts equal to the accent so it is defined even when the theme lookup below finds
        // nothing.
        inactiveColor = accentColor;
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, theme), accentColor);
        }
        int colorFilter;
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            colorFilter = accentColor;
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            colorFilter = accentColor;
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            colorFilter = accentColor;
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            colorFilter = accentColor;
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start at the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is on.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            colorFilter = inactiveColor;
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            colorFilter = inactiveColor;
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Chooses icon and tint from the repeat mode. OFF shows the plain repeat icon in the inactive
     * tint, ONE_TRACK the repeat-one icon in the accent, ALL_TRACKS the plain icon in the accent.
     * The default case covers any other enum value as OFF. Does nothing when the indicator view is
     * absent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorFilter;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorFilter);
                    colorFilter = accentColor;
                    view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the preferences file under REPEAT_MODE. commit writes synchronously, so loadRepeatMode
     * sees the new value right away. A null or empty msg, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the mode name stored by setRepeatMode, defaulting to OFF's name, and converts it with
     * valueOf. onClick and onPrepareOptionsMenu use this stored value, not the service's, to
     * decide the current mode. valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and applies the inactive tint; SHUFFLE only switches the
     * tint to the accent and keeps the current drawable. The default case treats other values as
     * SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorFilter;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the playlist the service holds,
     * reshuffling on SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE and
     * shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        boolean setShuffle;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or the
                // two do not match; when they match, the shuffle of the local playlist above is
                // taken as enough.
                setShuffle = playlist == null || !servicePlaylist.matches(playlist);
                if (setShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. It seeds each new playlist, chooses
     * the next mode in onClick and the checked item in onPrepareOptionsMenu. valueOf throws
     * IllegalArgumentException on a stored name that is not a ShuffleMode.
     */
    Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list scroll position as listIndex, plus the player state name and current track
     * index when a playlist exists, in the activity's private preferences. refreshPlaylistView
     * reads listIndex back to scroll. Called on every onPause and before a manual refresh; does
     * nothing while layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, for example with an
            // empty list, so 0 is stored and a later restore scrolls to the top.
            if (currentFirst == -1) {
                currentFirst = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirst);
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
     * Puts the current playlist on screen: the first call creates a PlaylistAdapter with this
     * activity as context, click listener and context menu creator and row layout
     * audio_list_row_audio253551; later calls swap the playlist into the existing adapter. It then
     * scrolls to the saved listIndex and, if a refresh is pending, may start playback.
     */
    void refreshPlaylistView() {
        boolean playingThisPlaylist;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio253551));
            } else {
                PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            //
            //  Restore the saved list position.
            //
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The flag is cleared only when both playlist and service exist, so a refresh pending
            // before the service connects is picked up by onServiceConnected instead.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service stopped, so track 0 starts; service paused on another playlist,
                // so track 0 starts; service paused on this playlist, so nothing starts and the
                // paused track is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    //  If the service was stopped, or paused with a different playlist, start
                    //  this one.
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Starts the track at position: sets the current index, then, only if the adapter has an item
     * there and an AudioService reference exists, hands the playlist to the service with start
     * position 0 and autoplay off, and sends the play action with TRACK_INDEX through
     * startService.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already be set by onCreate; a missing adapter or item leaves the
        // service untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes setupSeekBar fetch the new track title from the service.
            titleView = null;
            // audioService can be non-null while unbound after onServiceDisconnected; the same
            // intent then rebinds, and setupSeekBar runs later from onServiceConnected.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Item whose track info is being fetched for the progress dialog. It is saved as a parcelable
     * in onSaveInstanceState so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    MetadataSource trackInfoTask;

    /**
     * Builds the long-press menu for row pos. Every entry uses pos as its item id and a MENU_GROUP
     * constant as its group, so onContextItemSelected gets the row from getItemId and the action
     * from getGroupId. Track info appears only for a non-null item, and the ringtone entry also
     * needs telephony. With the enable flags at their initial false values only the track info
     * entry is added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                    MENU_GROUP_TRACK_INFO,
                    pos,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                    MENU_GROUP_RINGTONE,  // Group
                    pos,  // ID
                    0,  // Order
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                    MENU_GROUP_NOTIFICATION_SOUND,  // Group
                    pos,  // ID
                    0,  // Order
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                    MENU_GROUP_ALARM_SOUND,  // Group
                    pos,  // ID
                    0,  // Order
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                    MENU_GROUP_SHARE_TRACK,  // Group
                    pos,  // ID
                    0,  // Order
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Answers true when no TelephonyManager is available, otherwise true unless the phone type is
     * PHONE_TYPE_NONE. Used to hide the ringtone entry and to refuse ringtones in setAsSound.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }
    /**
     * True while the track info dialog (id 2) is open; cleared by its OK and cancel listeners and
     * kept across recreation so the dialog reappears.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, read from the live view in onSaveInstanceState and
     * applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The track info texts shown by onPrepareDialog; any null or empty one hides its heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Restored from and saved to the instance state; hasNewHtml compares each live stream URL
     * against it.
     */
    volatile String lastBadHtml;

    /**
     * False for a null URL or one equal to lastBadHtml. For live items, false means
     * onPrepareDialog skips the network fetch and shows the dialog without stream status.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Delivers a finished track info lookup. It clears the task and pending item at once, then
     * posts the UI work to the main-thread handler: dismiss the progress dialog, fill the
     * trackInfo fields and show dialog 2. Artist, album and year are blanked on this path, and the
     * description comes from the item.
     */
    void showTrackInfo(
        final AudioItem item,
        final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        // A reference comparison: only the exact object returned by none() counts
                        // as no info, besides null.
                        if (trackInfo != null && trackInfo != TrackInfo2.none()) {
                            String lineSeparator = System.getProperty("line.separator");
                            if (trackInfo.getName().length() > 0) {
                                // Example: item title "Radio" and stream name "Jazz" give "Radio",
                                // a blank line, then "Jazz".
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getName();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Builds five lines: online or offline status from trackInfo.online
                            // being non-zero, current and unique listeners, peak listeners, max
                            // listeners and bitrate, each through its format string.
                            trackInfoShoutcast = (trackInfo.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasNewHtml(item.url);
                    }
                }
            );
        }
    }

    /**
     * Created with the activity instance on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sets up views, restores saved state and picks the playlist source. If the manager is idle
     * and the track arrays are expandable, a LOAD is sent and the playlist arrives later by
     * broadcast; if not expandable, the playlist is built from resource arrays and shown at once.
     * If the manager is busy, only the flags are set and a spinner shown while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio253551_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals ViewStub.NO_ID, so the inflated view keeps the id set in the
            // music_controls layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space is left.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        //
        //  Initialize playback controls
        //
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        //
        // Initialize RecyclerView
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes from the adapter do not change the RecyclerView's own size, so it skips
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched once per activity instance; the value feeds AppInfo.getAppName for share text.
        if (appIcon == -1) {
            appIcon = AppInfo.getAccentColor(this);
        }
        // The same two constants are repeated in expandPlaylist, so both building paths give the
        // playlist id "Audio253551/" plus the name.
        final String assetsDir = "Audio253551/";
        final String playlistName = "playlist_729053_698257_253551";
        //
        //  Load activity state
        //
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true if the info dialog was open or a lookup was pending at
        // save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key's spelling must match onSaveInstanceState, which writes the same
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text before the service connects, so the title line is not
                // blank after rotation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // Avoids a second LOAD while the manager is still loading or expanding, for example across
        // a rotation; its broadcast will reach the receiver registered in onStart.
        if (!Audio253551_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio253551_track_types,
                R.array.Audio253551_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = 86400000;  // Max age = 24 hours
                if (restoringTrackInfo) {
                    // When a track info dialog is being restored, 0 is passed as max age instead
                    // of a day.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = assetsDir + playlistName;
                //  Build from local arrays that are part of the app.
                Playlist.PlaylistExpander localExpander =
                    playlistExpander.withTracks(
                        this,
                        R.array.Audio253551_track_files,
                        R.array.Audio253551_track_titles,
                        R.array.Audio253551_track_descriptions,
                        R.array.Audio253551_track_types);
                // The locally built playlist gets the AUTOMATIC source, the stored shuffle and
                // repeat modes and this class's name as owner; refreshPlaylistView then shows it
                // without any broadcast.
                localExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                localExpander.shuffleMode = loadShuffleMode();
                localExpander.repeatMode = loadRepeatMode();
                localExpander.ownerClass = getClass().getName();
                playlist = localExpander.build();
                refreshPlaylistView();

            }
        } else {
            // On a fresh start the flags are recomputed from the arrays; on recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio253551_track_types,
                    R.array.Audio253551_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio253551_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet in onCreate, so showRefreshButton only sets
                // startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
                showRefreshButton();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // color later.
        applyColors(-1);
    }


    /**
     * Creates the managed dialogs. Id 2 is the track info dialog built around trackInfoView, which
     * is kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Id 3 is
     * an indeterminate progress dialog whose fetch is started by onPrepareDialog. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView((trackInfoView))
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds a new one and
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dispatches a context menu choice. The item id is the row position set in
     * onCreateContextMenu; an id of -1, and any group not listed here, go to the base class. Each
     * action reads the playlist item at that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access, showWriteSettingsPrompt records the
                        // request and opens the system page; onActivityResult then continues with
                        // setAsSoundAfterPermission. The numbers 1, 2 and 3 are the request codes
                        // for ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(1, pos);
                        } else {
                            showWriteSettingsPrompt(1, pos);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(2, pos);
                        } else {
                            showWriteSettingsPrompt(2, pos);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(3, pos);
                        } else {
                            showWriteSettingsPrompt(3, pos);
                        }
                    }
                    break;
                // Shares a text line for the chosen row; problems show a toast and no share intent
                // is started.
                case MENU_GROUP_SHARE_TRACK:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(pos);
                            if (playlistItem != null) {
                                String title = describeTrack(playlistItem);
                                // describeTrack gives an empty text for an item with neither
                                // title nor address, and the app name is used instead.
                                if (title.length() == 0) {
                                    title = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(Audio253551.this,
                                            appIcon));
                                }
                                shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                                String type = "text/plain";
                                shareIntent.setType(type);
                                shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    title);
                            } else {
                                Toast.makeText(
                                    Audio253551.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(
                                Audio253551.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.metadataSource.isLive();
                            // pendingTrackItem must be set before showDialog(3), since
                            // onPrepareDialog reads it to choose how to fetch the info.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the row's file with the third argument true, which matches the
                // AUTOPLAY extra of the intent path. Live streams and items that are not
                // downloadable are skipped. Without a bound cache service the same request goes to
                // AudioCacheService as a DOWNLOAD intent.
                case MENU_GROUP_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.metadataSource.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.url,
                                    false,
                                    true);
                            } else {
                                Intent intent = new Intent(
                                    AUDIO_CACHE_ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    AUDIO_CACHE_EXTRA_FROM_URI,
                                    audioItem.url);
                                intent.putExtra(
                                    AUDIO_CACHE_EXTRA_AUTOPLAY,
                                    true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the stream entry but with autoplay false on both paths.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.metadataSource.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.url,
                                    false,
                                    false);
                            } else {
                                Intent intent = new Intent(
                                    AUDIO_CACHE_ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    AUDIO_CACHE_EXTRA_FROM_URI,
                                    audioItem.url);
                                intent.putExtra(
                                    AUDIO_CACHE_EXTRA_AUTOPLAY,
                                    false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path here.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Play and resume both restart the chosen row through playTrack.
                case MENU_GROUP_PLAYBACK_CONTROL_PLAY:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_RESUME:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current track; any other row is ignored.
                case MENU_GROUP_PLAYBACK_CONTROL_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio253551.this,
                                audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_PLAYBACK_CONTROL_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio253551.this,
                                audioService.getClass()));
                        }
                    }
                    break;
                // Resets the int kept under the row's URL to 0. For the current track of this
                // playlist it also seeks the service to 0. Without a cache service and without a
                // match nothing changes and the list is not redrawn.
                case MENU_GROUP_PLAYBACK_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        boolean playingThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(
                                    playlist.urlAt(pos),
                                    0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(
                                playlist.urlAt(pos), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The download is removed through the cache service in both branches, bound call
                // or DELETE intent.
                case MENU_GROUP_PURGE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(
                                    audioItem.url);
                            } else {
                                //  Delete files only through the service!
                                Intent intent = new Intent(
                                    AUDIO_CACHE_ACTION_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    AUDIO_CACHE_EXTRA_FROM_URI,
                                    audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Group ids used both in onCreateContextMenu and in the switch of onContextItemSelected, so
     * each must be distinct. Groups 1 to 3 equal the request codes passed to
     * setAsSoundAfterPermission.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    static final int MENU_GROUP_ALARM_SOUND = 3;
    static final int MENU_GROUP_SHARE_TRACK = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_STREAM = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAYBACK_CONTROL_PLAY = 14;
    static final int MENU_GROUP_RESUME = 15;
    static final int MENU_GROUP_PLAYBACK_CONTROL_PAUSE = 16;
    static final int MENU_GROUP_PLAYBACK_CONTROL_STOP = 17;
    static final int MENU_GROUP_PLAYBACK_RESTART = 18;
    static final int MENU_GROUP_PURGE_FILE = 19;

    /**
     * Handles service broadcasts while the service holds this playlist; anything else is ignored.
     * STATE_CHANGED updates the title, play/pause buttons, seek bar, time text and blinking, then
     * redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title and ERROR shows the message in the title line.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(actionName)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra(
                        "com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            // Preparing counts as playing for the buttons, so pause shows while
                            // the track loads; time resets to 0:00.
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title on stop unless it already shows the "no track"
                            // text.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // setupSeekBar reads the new duration and restarts the one-second
                            // progress polling.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused makes the current time blink until a later Preparing, Playing
                            // or Stopped state stops it.
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraw so rows reflect the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(actionName)) {
                    // Only moves the bar if setupSeekBar has already found it.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". Example: service stopped, title "Song A", new
                    // text "Song B" gives a blank title; if the title was "no track", "Song B" is
                    // shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(actionName)) {
                } else if ("com.mivorio.dev698257.app729053.broadcast.ERROR".equals(actionName)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String actionName = intent.getAction();
        if ("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
        } else if ("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR".equals(actionName)) {
        }
    }
}

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Hands the given playlist to the audio service. If the service holds a different playlist,
     * the current track is looked up in the new playlist by item, then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetRandom();
                // The shown callers assign the field before calling, so matching against playlist
                // compares with newPlaylist. A match skips the position lookup.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service holding a different playlist keeps it; the new list is not
                        // pushed.
                        return;
                    }
                    // Example: the service's index is 4 but row 4 is no longer the playing item,
                    // so the item is searched in newPlaylist, first as an item and then by URL; -1
                    // leaves the index unchanged.
                    int playPosition = servicePlaylist.getCurrentIndex();
                    if (playPosition == -1 ||
                        !AudioItem.isSameTrack(
                            servicePlaylist.getItem(playPosition),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playPosition = newPlaylist.indexOf(serviceItem);
                            if (playPosition == -1) {
                                playPosition = newPlaylist.indexOf(serviceItem.url);
                            }
                        } else {
                            playPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playPosition)) {
                        newPlaylist.setCurrentIndex(playPosition);
                    }
                }
                //  Copy the service state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet; the new one is handed over
            // without a position lookup.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it to the service, refresh the list and indicators, and
     * restart the seek bar state; LOADED also saves it again. NOT_LOADED falls back to
     * expandPlaylist. EXPANDED and ERROR_EXPANDING stop the refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();
            if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Worked out before the field is replaced, comparing the service's playlist with
                // the old local one; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist receivedPlaylist = Audio253551_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // savePlaylist also makes this playlist the manager's current one before
                    // sending SAVE.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // A paused track resumes blinking after the list is replaced.
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                actionName))
            {
                // Nothing usable was loaded, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean playingThisPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist receivedPlaylist = Audio253551_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // EXPANDED does not save here; expandPlaylist asked the manager to save after
                    // expanding.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
                //  Do nothing.
            } else if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast, so quick shuffle or repeat toggles replace its text instead of queueing
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns the "listening to" text for the given item: its title with any artist, album and
     * year, followed by the URI for streams.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; only album "B"
        // gives "Song (B)". A live item then gets a space and its URL appended. With no title the
        // URL alone is used, and with neither the result is empty rather than wrapped in
        // listening_to.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Reads metadataSource without a null check, so every item reaching here needs
                // one.
                if (item.metadataSource.isLive()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The same listener serves both buttons and tells them apart by which; a cancel, such as back
     * or tapping outside, goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * This method displays a prompt for permission to modify the system settings.
     */
    private void showWriteSettingsPrompt(final int requestCode, final int itemIndex) {
        // Stored first, so onActivityResult can finish the request after the settings page
        // returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system write-settings page for this package; the answer is
                            // checked in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.mivorio.dev698257.app729053"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
        });
    }

    /**
     * Checks the write-settings state again instead of the result code. If it is now allowed and a
     * request is pending, the storage-permission step follows; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSoundAfterPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index. Pause and stop just send the action. Previous and next go through the service when it
     * holds this playlist, and otherwise only move the local index and redraw. Shuffle toggles
     * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio253551.this,
                        audioService.getClass());
                    // 0 without a playlist; otherwise the playlist's current index is sent as is.
                    int resumePos = 0;
                    if (playlist != null) {
                        resumePos = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", resumePos);
                    intent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio253551.this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio253551.this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPrevAction(),
                        null,
                        Audio253551.this,
                        audioService.getClass()));
                }
                else if (playlist != null) {
                    // The service is not playing this list, so only the highlighted row moves.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio253551.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio253551.this,
                        audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio253551.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Share stays in the menu only when shareMenuVisible is set, shown as an action with its icon.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata task, stops the blinking and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu. goto_current_track only shows a "no current track" toast. Refresh
     * saves the scroll position, then expands. Repeat entries need a playlist. Share builds its
     * text from the service's track, else the playlist's current item, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(
                    Audio253551.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                String s = "";
                AudioItem item1;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, title);
                    }
                    item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.metadataSource.isLive()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // urlAtCurrent returns the current AudioItem, which describeTrack turns into
                    // text.
                    item1 = playlist.urlAtCurrent();
                    s = describeTrack(item1);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(Audio253551.this, appIcon));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle entries, so the base class also receives
                // them after the mode is applied.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio253551.this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the scroll position survives the activity being stopped or
        // killed.
        savePlaylistState();
        retainingInstance = false;
     }

    /**
     * Fills managed dialogs each time they are shown. For id 2 every section, title excepted,
     * shows its heading, divider and text only when its field is non-empty, and the title falls
     * back to "track has no title". For id 3 it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            //
            //  Track info
            //
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading =
                    trackInfoView.findViewById(R.id.description_heading);
                line =
                    trackInfoView.findViewById(R.id.description_line);
                textView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch their status from the URL unless hasNewHtml rejects it, in
                // which case the dialog opens without stream info.
                if (audioItem.metadataSource.isLive()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        //  Fetch the shoutcast status of the stream.
                        MetadataFetchTask metadataFetchTask =
                            new MetadataFetchTask(new Audio253551_TrackInfoResultListener(this, audioItem));
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.url});
                    }
                    else {
                        //  Show track info dialog.
                        showTrackInfo(audioItem, TrackInfo2.none());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    Audio253551_TrackInfoMetadataCallback trackInfoCallback = new Audio253551_TrackInfoMetadataCallback(this, audioItem);
                    // Asset tracks are read through an AssetFileDescriptor; other tracks go to
                    // FileInfoTask by URL.
                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                        trackInfoTask = metadataTask;
                        //  Read the metadata of the file in the app's assets.
                        try {
                            String fName = audioItem.url;
                            String dPath = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = dPath != null && !"".equals(dPath) ? dPath + "/" + fName : fName;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // is shown through the posted runnable instead.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio253551_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                //
                //  No track?
                //
                handler.post(new Audio253551_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. The starting
     * value covers any enum value the switch does not list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int checkedResId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                checkedResId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkedResId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        checkedResId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subItem = submenu.findItem(checkedResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                checkedResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkedResId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedResId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = submenu.findItem(checkedResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request from setAsSoundAfterPermission, where the request code is 1, 2 or
     * 3 and the row is pendingItemIndex. A denial or empty result does nothing. The pending fields
     * are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        switch (requestCode) {
            // The permission request code is the pending request code, so 3 means alarm and is
            // passed on as TYPE_ALARM, the same mapping setAsSoundAfterPermission uses.
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists only: shows an interstitial, then expands again if the manager last
     * expanded, or reloads with a one-day max age if it last saved. Other statuses need no action.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showInterstitial();
            PlaylistStatus status = Audio253551_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
     }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The track info scroll is read from the live view only
     * while the dialog shows, otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start, since the preference may change while the activity is stopped.
        streamMode = PodcastPreferences.getPlayerType(this);
        //
        //  Bind to the audio service.
        //
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                AUDIO_ACTION_START,
                null,
                Audio253551.this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                BIND_AUTO_CREATE);
        }
        //
        //  Receive broadcasts from audio service.
        //
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698257.app729053.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            //  Register for ringtone/notification/alarm broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            //  Register for playlist manager broadcasts.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Disables the seek bar until the service connects and this playlist is playing.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable) {
            if (!Audio253551_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested also covers a bind that has not connected yet, so the connection is
        // released either way.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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
        // Dropped views are looked up again by setupSeekBar and setTrackTitle after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * A color of -1 leaves the control bar background unchanged; the accent goes to applyColors,
     * where -1 means take the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean retainingInstance;

    /**
     * Asks the playlist manager to load the saved JSON file if it is not older than maxAgeMillis;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.LOAD",
            null,
            Audio253551.this,
            Audio253551_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME",
            "Audio253551_playlist.json");
        intent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the playlist from setCurrentPlaylist rather than the intent, so that call
     * must come before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.SAVE",
            null,
            Audio253551.this,
            Audio253551_PlaylistManager.class);
        String localPlaylistPath = "Audio253551_playlist.json";
        saveIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", localPlaylistPath);
        Audio253551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
     }

    /**
     * Negative positions are ignored, such as RecyclerView's -1 for a row no longer in the
     * adapter.
     */
    @Override
    public final void onItemClick(final int position) {
        //  Play this track!
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * These action and extra names are the ones AudioCacheService receives on the intent path used
     * when the service is not bound.
     */
    private static final String AUDIO_CACHE_ACTION_DELETE = "com.mivorio.dev698257.app729053.AudioCache.action.DELETE";
    private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.mivorio.dev698257.app729053.extra.FROM_URI";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.mivorio.dev698257.app729053.extra.AUTOPLAY";

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; a non-null value does
     * not mean the service is still bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    //
    //  Current play time display in currently playing item.
    //
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * acts on it and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Last title text, kept even without a title view so it can be saved and restored.
     */
    private String statusText;
    /**
     * Set in onCreateOptionsMenu only while the refresh item is kept; null means there is no menu
     * item to animate.
     */
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;

    private AudioCacheService audioCacheService;
    private ItemCache.ItemListener cacheListener;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareMenuVisible = false;

    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time between visible and invisible. Callers that stop it also
     * set the view visible, since the last tick may have hidden it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean bindRequested = false;

    /**
     * Updates the seek bar's max and current position when this playlist is the one in the
     * service, and disables it otherwise.
     */
    private void setupSeekBar()
    {
        // Looks the seek bar up again on each call, then, if the service holds this playlist,
        // enables it, sets max, position, title and both time texts, starts polling while playing
        // and installs the drag listener; otherwise it disables the bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when titleView was cleared, as playTrack and
                    // onStop do.
                    if (titleView == null) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows "0:00" as total time.
                    if( totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                //  Listen for seek bar changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                        fromUser)
                    {
                        // Only drags by the user seek, and only when this playlist is in the
                        // service; otherwise just the time text follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                //  Change service position.
                                audioService.seekTo(progress);
                            }
                            //  Change display.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                //  Make sure the correct button state is shown.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so it stops on pause or stop. A dropped seek bar or service also ends the polling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates statusText even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String nowPlayingText)
    {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }
    private void setTotalTime(String formattedTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * True only when the service holds this playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying =  (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
        return isPlaying;

    }
    /**
     * Shows exactly one of play or pause when both exist: pause only when isPlaying is true and
     * the service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    //  Cache management
    //

    private boolean cachedFileExists(String uri) {
        // The cache service maps the URI to a local path through getString; the file must exist on
        // disk.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and service. Expired entries
     * are marked not downloaded unless cleanup is on and their file exists; queued entries are
     * downloaded when queueing is on; stale playing or streaming entries become STOPPED; the
     * current track gets STREAMING, PLAYING or PAUSED. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Audio253551 activity = null;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkFiles = CacheSettings.isCleanupEnabled();
                boolean autoQueue = CacheSettings.isQueueEnabled();
                Playlist localPlaylist = activity.playlist;
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        localPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int maxCount = localPlaylist.size();
                    updated = false;
                    for (int i = 0; i < maxCount && !isCancelled(); i++) {
                        AudioItem playlistItem = localPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String filename = playlistItem.url;
                            boolean isPlaying = playlistItem.isSameTrack(audioItem);
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                // Example: expired, cleanup on and file present, so the entry is
                                // kept; expired with cleanup off, or with the file missing, is
                                // marked not downloaded.
                                if (item.expired && !(checkFiles && activity.cachedFileExists(filename))) {
                                    //  Mark missing media files as not downloaded.
                                    activity.audioCacheService.putBoolean(filename, false);
                                    updated = true;
                                }
                                CacheItem.CacheItemState itemState = item.state;
                                if (autoQueue && itemState == CacheItem.CacheItemState.QUEUED) {
                                    //  Queued: start the download.
                                    if (playlistItem.isDownloadable() && !playlistItem.metadataSource.isLive()) {
                                        activity.audioCacheService.download(playlistItem.url,
                                            false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheItemState.PLAYING ||
                                    itemState == CacheItem.CacheItemState.STREAMING) &&
                                    (!playingThisPlaylist || !isPlaying))
                                {
                                    //  Entry was playing or streaming but is not now:
                                    //  mark it as stopped.
                                    activity.audioCacheService.putItem(filename,
                                        CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (playingThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(filename,
                                            CacheItem.CacheItemState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.putItem(filename,
                                            CacheItem.CacheItemState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(filename,
                                        CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {  //  Playlist but no audio service.
                    int maxCount = localPlaylist.size();
                    updated = false;
                    for (int i = 0; i < maxCount && !isCancelled(); i++) {
                        AudioItem playlistItem = localPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String filename = playlistItem.url;
                            if (activity.audioCacheService.contains(filename)
                                && activity.audioCacheService.getItem(filename).expired
                                && !(checkFiles && activity.cachedFileExists(filename)))
                            {
                                //  Mark missing media files as not downloaded.
                                activity.audioCacheService.putBoolean(filename, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean) obj;
            // Skips the redraw after a cancel, or when nothing changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a bare playlist with the same id and stored modes, makes it the manager's current
     * one, and sends EXPAND with the resource array ids, file name and save-after-expanding flag.
     * It starts the spinner; PLAYLIST_EXPANDED or ERROR stops it.
     */
    private void expandPlaylist()
    {
        final String assetsDir = "Audio253551/";
        final String playlistName = "playlist_729053_698257_253551";
        Intent expandIntent = new Intent(
            "com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio253551_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = assetsDir + playlistName;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio253551_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio253551_track_files);
        expandIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio253551_track_titles);
        expandIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio253551_track_descriptions);
        expandIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio253551_track_types);
        expandIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME",
            "Audio253551_playlist.json");
        expandIntent.putExtra(
            "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        showRefreshButton();
    }

    /**
     * Replaces the refresh item's view with the rotating layout and posts the animation start to
     * the handler. Without a menu item the request is remembered in startProgressWhenReady.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            handler.post(new AnimationStarter(android.support.v4.view.MenuItemCompat.getActionView(refreshMenuItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
            startProgressWhenReady = false;
        } else {
            //  The menu is not created yet; show it once it is.
            startProgressWhenReady = true;
        }
    }
    /**
     * Restores the refresh item's normal view and drops any remembered spinner request.
     */
    void hideRefreshButton()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * This class receives callbacks when the audio service connects and disconnects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioServiceBound = true;
            //  Set position on seek bar.
            setupSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's own object lets the adapter see index and state
                        // changes the service makes.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that came before the service connected starts track 0 now.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
         }
        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Switching to this activity's cache file happens before any cache reads.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Below Android 6.0 no special write-settings access exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sets the given item index in the current playlist as the audio source for the selected
     * purpose.
     * @param soundType a RingtoneManager type: ringtone, notification sound or alarm
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.metadataSource.isLive()) {
                        String alert = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(soundType));
                        Toast.makeText(
                            this,
                            alert,
                            Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        String warning = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(
                            this,
                            warning,
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        startService(new Intent(
                            this,
                            SetRingtoneService.class)
                            .putExtra(
                                "com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM",
                                item)
                            .putExtra(
                                "com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder)
                            .putExtra(
                                "com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE",
                                soundType));
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            String alert = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel
                (soundType));
            Toast.makeText(
                this,
                alert,
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Sets the sound once the storage permission is granted, asking for it first if needed.
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm
     */
    private void setAsSoundAfterPermission(int requestCode, int itemIndex)
    {
        // Stored first so onRequestPermissionsResult and the dialog listeners can finish or drop
        // the request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //  Show rationale dialog
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    // pendingRequestCode still equals requestCode here unless
                                    // another request was started while the dialog was open.
                                    ActivityCompat.requestPermissions(
                                        Audio253551.this,
                                        permissions,
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale needed, so the system dialog is requested directly with the same 1
                // to 3 request code.
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(
                    Audio253551.this,
                    permissions,
                    requestCode);
            }
        } else {
            // Request code 3 (alarm) maps to TYPE_ALARM (4), so request codes and sound types
            // match only for 1 and 2. A new sound type needs both mappings updated here and in
            // onRequestPermissionsResult.
            switch(requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Returns a displayable label for the given type value.
     * @param soundType a RingtoneManager type: ringtone, notification sound or alarm
     */
    private String getSoundTypeLabel(int soundType)
    {
        String label = null;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types are valid here. Passing a request code such as 3 by mistake
                // throws instead of showing a blank label.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Action of the intent onStart uses to bind the audio service.
     */
    static final String AUDIO_ACTION_START = "com.mivorio.dev698257.app729053.audio.action.START";
    /**
     * Kept apart from the storage request codes 1 to 3, so onActivityResult can tell the
     * write-settings return by this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
}
