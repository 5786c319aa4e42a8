/*
 * An Android activity that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls. The playlist is
 * built straight from string-array resources in onCreate or, when expandable, loaded or expanded
 * by Audio253500_PlaylistManager, which hands it back through a static holder plus a broadcast
 * that PlaylistManagerReceiver handles. Player broadcasts reach AudioServiceReceiver, which
 * updates the seek bar, time labels, title and buttons. Shuffle and repeat modes live in one
 * shared preferences file, and the service binding and receivers are set up in onStart and
 * released in onStop.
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
 * Implements the click listener for its own control buttons and the PlaylistAdapter callbacks, so
 * row taps and long-press menus from the track list come back to this activity.
 */
public class Audio253500 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuCreator {
  /**
   * Handles player broadcasts registered in onStart. Every action is ignored unless the service
   * holds a playlist that isSameAs this screen's, so news about another screen's playlist never
   * changes these views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist())
      {
        if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(action))
        {
          String stateString = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
          intent.getIntExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
          // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
          // when the STATE extra is absent, so a sender of STATE_CHANGED has to include a valid
          // state name.
          switch (AudioService.PlaybackState.valueOf(stateString))
          {
            case Stopped:
              // onStop nulls the seek bar reference, so it is looked up again here before being
              // reset to the start.
              if (seekBar == null)
              {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              // Stopping the blinker can leave the time label in its hidden phase; forcing it
              // VISIBLE afterwards keeps it from staying blank.
              if (blinker != null && currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // The title is cleared only when it shows something other than the no_track text. A
              // null statusText means no title was ever set, so nothing is cleared then.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              break;
            // Preparing shows the service's track title at once and shows the pause button, while
            // the seek bar and current time restart from zero for the new track.
            case Preparing:
              if (audioService != null)
              {
                setTrackTitle(audioService.getTrackTitle());
              }
              updatePlayPauseButtons(true);
              if (blinker != null && currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            // Paused starts the blink timer, which keeps flipping the current-time label until a
            // later Stopped, Preparing or Playing broadcast stops it and makes the label visible
            // again.
            case Paused:
              {
                updatePlayPauseButtons(false);
                if (blinker != null)
                {
                  blinker.start();
                }
              }
              break;
            case Playing:
              // updatePlayerUi re-reads duration and position from the service and posts
              // progressUpdater, which keeps the seek bar moving while playback lasts.
              updatePlayerUi();
              updatePlayPauseButtons(true);
              if (blinker != null && currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            default:
              break;
          }
          // Every row is redrawn after any state change so the adapter can show the new state on
          // the affected track.
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // The position goes straight into the seek bar, whose max was set from the service
            // duration in updatePlayerUi, so both use the service's time unit.
            int seekPosition = intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // This local shadows the statusText field; the field, which holds the title now on
          // screen, is reached through Audio253500.this below.
          String statusText = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");
          // Missing or empty text falls back to the no_track string. When the service is stopped
          // and the screen still shows a real title, the text becomes empty instead, so the old
          // title is cleared rather than replaced.
          if (statusText == null || statusText.length() == 0)
          {
            statusText = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
          {
            if (Audio253500.this.statusText != null && !Audio253500.this.statusText.equals(getString(R.string.no_track)))
            {
              statusText = "";
            }
          }
          setTrackTitle(statusText);
        }
        else if ("com.mivorio.dev698257.app729053.broadcast.ERROR".equals(action))
        {
          String s = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
          // An error message replaces the title only when the extra is present; otherwise the
          // current title stays.
          if (s != null) setTrackTitle(s);
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Handles the outcome of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
   * and savePlaylist send to Audio253500_PlaylistManager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced: the service counts as following this
        // screen when it has no playlist yet or holds one that isSameAs the old playlist. Only
        // then is the new playlist pushed to it further down.
        boolean playerIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        // Repeat and shuffle modes come from preferences, not from the loaded file, so the user's
        // latest choice overrides whatever modes were saved with the playlist.
        Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
        // The manager passes its result through this static holder. A null result leaves the
        // current playlist and list untouched.
        Playlist savedPlaylist = Audio253500_PlaylistManager.getPlaylist();
        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          // Lets the service adopt the new list while keeping its current track index;
          // updateServicePlaylist returns without pushing when the service holds an unrelated
          // playlist.
          updateServicePlaylist(playlist);

          refreshTrackList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // Writes the loaded playlist, now carrying the preference modes, back through the
          // manager, which reads it from the same static holder.
          savePlaylist();
          // Pushed again here because updateServicePlaylist can return early; when the service was
          // following this screen before the swap, it is given the new object regardless.
          if (playerIsActive)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlayerUi();
          // A paused player on this playlist resumes the blinking time label, which updatePlayerUi
          // does not start by itself.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null) blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved playlist could be loaded, the list is rebuilt from the resource arrays
        // instead, which ends in a PLAYLIST_EXPANDED broadcast.
        expandPlaylist();
      }
      else if ("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same swap as for PLAYLIST_LOADED, but no savePlaylist call follows, since expandPlaylist
        // already asks the manager to save after expanding.
        boolean playerIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
        Playlist savedPlaylist = Audio253500_PlaylistManager.getPlaylist();

        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          updateServicePlaylist(playlist);

          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (playerIsActive)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The refresh spinner stops even when the holder was null, so a finished expansion never
        // leaves it spinning.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra names a PlaylistStatus constant; valueOf throws on any other string.
        // Only ERROR_EXPANDING needs handling, to stop the spinner started by expandPlaylist.
        String status = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's entry for each playlist track with what
   * the player is doing. Its activity field has to be set before execute, and the list is redrawn
   * only when doInBackground reports a change.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio253500 activity;

    @Override
    protected final void onPostExecute(Object o) {
      // doInBackground returns a Boolean, so the cast holds; the row redraw runs only when the
      // task wasn't cancelled and something changed.
      Boolean result = (Boolean)o;
      if (!isCancelled() && result)
      {
        if (activity.trackList != null)
        {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean isChanged = false;
      // Without a playlist or a bound cache service nothing is inspected and the result is false.
      if (activity.playlist != null && activity.cacheService != null)
      {
        boolean cacheCleanupEnabled = CacheSettings.isCleanupEnabled();
        boolean cacheQueueEnabled = CacheSettings.isQueueEnabled();
        if (activity.audioService != null)
        {
          // When another playlist is playing, no row of this list may be marked as playing or
          // streaming.
          boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentTrack;
          if (isPlayingCurrent)
          {
            currentTrack = activity.audioService.getCurrentItem();
          }
          else
          {
            // Gives isSameTrack a non-null argument when this list isn't playing; every use of
            // isCurrentTrack is paired with isPlayingCurrent, so the comparison has no effect in
            // that case.
            currentTrack = AudioItem.empty();
          }
          int count = activity.playlist.size();
          isChanged = false;
          int i = 0;
          AudioItem track;
          // isCancelled is checked on each pass, so the cancel(true) in onStop ends a long walk
          // through the list early.
          while (i < count && !isCancelled())
          {
            track = activity.playlist.getItem(i);
            if (track != null)
            {
              String url = track.url;
              boolean isCurrentTrack = track.isSameTrack(currentTrack);
              if (activity.cacheService.contains(url))
              {
                CacheItem item = activity.cacheService.getItem(url);
                // An expired entry is marked false in the cache unless cleanup is enabled and the
                // cached file still exists on disk, in which case it is left as it is.
                if (item.expired && !(cacheCleanupEnabled && file_Exists(activity.cacheService, url)))
                {
                  activity.cacheService.putBoolean(url, false);
                  isChanged = true;
                }
                CacheItem.CacheItemState state = item.state;
                // A queued entry starts its download only when queueing is enabled and the track
                // is downloadable and not a live stream.
                if (cacheQueueEnabled && state == CacheItem.CacheItemState.QUEUED)
                {
                  if (track.isDownloadable() && !track.metadataSource.isLive())
                  {
                    activity.cacheService.download(track.url, false, false);
                  }
                }
                else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                {
                  // Entries still marked playing or streaming for any track other than the one now
                  // playing are reset to STOPPED, clearing markers left by an earlier track.
                  if (!isPlayingCurrent || !isCurrentTrack)
                  {
                    activity.cacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
                    isChanged = true;
                  }
                }
              }
              // The track now playing gets its live state written every pass: STREAMING or PLAYING
              // while playing, PAUSED when paused, and no write when the player is stopped.
              if (isPlayingCurrent && isCurrentTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
                    isChanged = true;
                  }
                  else
                  {
                    activity.cacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
                    isChanged = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
                  isChanged = true;
                }
              }
            }
            i = i + 1;
          }
        }
        else
        {
          int count = activity.playlist.size();
          isChanged = false;
          int i = 0;
          AudioItem track;
          while (i < count && !isCancelled())
          {
            track = activity.playlist.getItem(i);
            if (track != null)
            {
              String url = track.url;
              if (activity.cacheService.contains(url))
              {
                CacheItem item = activity.cacheService.getItem(url);
                if (item.expired && !(cacheCleanupEnabled && file_Exists(activity.cacheService, url)))
                {
                  activity.cacheService.putBoolean(url, false);
                  isChanged = true;
                }
              }
            }
            i = i + 1;
          }
        }
      }
      return new Boolean(isChanged);
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Shared by every instance of this activity; the checker answers isParentReachable for the
   * "material" parent.
   */
  private static boolean sEnabled = true;
  private static MivorioActivity.ParentReachability sParentChecker = new MivorioActivity.ParentReachability();

  /**
   * Request codes reused as permission request codes and as values of pendingPermissionRequest;
   * each one maps to a single RingtoneManager type in setSoundWithPermission and
   * onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;
  /**
   * Context-menu group ids; onContextItemSelected dispatches on the group and reads the item id as
   * the track position.
   */
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_SOUND_GROUP = 2;
  private static final int ALARM_SOUND_GROUP = 3;
  private static final int SHARE_GROUP = 4;
  private static final int ITEM_INFO_GROUP = 6;
  private static final int DOWNLOAD_TRACK_GROUP = 11;
  private static final int DOWNLOAD_TRACK_ONLY_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_GROUP = 13;
  private static final int PLAY_TRACK_GROUP = 14;
  private static final int START_GROUP = 15;
  private static final int PAUSE_GROUP = 16;
  private static final int STOP_GROUP = 17;
  private static final int SEEK_TO_START_GROUP = 18;
  private static final int DELETE_CACHED_FILE_GROUP = 19;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult to resume a
   * pending sound request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the wait dialog's prepare
   * step starts the metadata fetch.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int TRACK_INFO_WAIT_DIALOG = 3;

  private int toolbarColor;
  /**
   * Last title passed to setTrackTitle; saved in the instance state bundle and compared with the
   * no_track text by the receivers.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;
  /**
   * The track info dialog's contents, filled by showTrackInfo and carried across recreation
   * through the instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null between the context-menu choice and
   * showTrackInfo, and saved as GettingTrackInfo so a recreated activity can tell a fetch was
   * running.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch, kept so the wait dialog's cancel and onDestroy can cancel it.
   */
  MetadataSource trackInfoTask;
  /**
   * volatile so a value written on any thread is seen by differsFromLastBadHtml on the UI thread;
   * it is also saved in the instance state bundle.
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist comes from the manager (load, expand, save) rather than straight from
   * resources; it decides the paths in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;   // Always set to false by this activity
  private boolean retainedForConfigChange;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
   * starts the spinner once it finds the refresh item.
   */
  private boolean refreshAnimationPending;
  /**
   * Whether the refresh menu item is kept; only expandable playlists offer it.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is open; the dialog's OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private ItemCache cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo.
   */
  int accentColor = -1;
  /**
   * -1 means nothing is pending; otherwise these carry the sound type and track position across
   * the permission dialog or the system settings screen.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * serviceBinding blocks a second bindService between the request and the connection; onStop
   * clears both flags together after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareInActionBar = false;
  /**
   * Current blink phase; each BlinkTimer tick applies it to the time label and then flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
   * the track info helpers post UI work through it.
   */
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;

  // Connection to the player service
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // The binder carries a reference to the service instance. After storing it, the UI is
    // refreshed and the service's playlist is reconciled with this screen's.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
      {
        if (blinker != null) blinker.start();
      }
      // A service with no tracks adopts this screen's playlist without autoplay. If it already
      // holds the same playlist, this screen switches to the service's copy so its current index
      // and state match what is playing. A different playlist is left alone.
      if (playlist != null && audioService != null)
      {
        Playlist loadedPlaylist = audioService.getPlaylist();
        if (loadedPlaylist == null || loadedPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else
        {
          if (playlist.isSameAs(loadedPlaylist))
          {
            playlist = loadedPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The adapter must show the service's copy too, otherwise rows would reflect the
            // object this screen just dropped.
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(loadedPlaylist);
            }
          }
        }
        if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators are refreshed from preferences whether or not a playlist was reconciled.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  // Connection to the cache service
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheServiceBound = true;
      // Points the cache service at this activity's own cache file before any lookup from this
      // screen.
      cacheService.switchCache("Audio253500_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  /**
   * Each tick shows or hides the current-time label according to blinkOn and then flips it; the
   * tick rate belongs to BlinkTimer.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second and reposts itself only while the service is playing,
   * so it stops on pause or stop; state broadcasts restart it through updatePlayerUi.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position; setProgress clamps it to the seek bar's minimum
          // and the label reads 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void updatePlayerUi()
  {
    // Always re-found because onStop nulls the seek bar reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // The seek bar is usable only while the service plays this screen's playlist; otherwise it
      // is disabled and none of the readings below run.
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());

          // playTrack and onStop null trackTitleView, so the title is taken from the service only
          // after one of those; otherwise the text set by broadcasts stays.
          if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());

          // Position and duration fall back to zero and 0:00 when the service reports -1.
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener replaces the old one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
          {
            // fromUser filters out progress set by code, such as progressUpdater, so only drags
            // seek; a drag while another playlist plays only moves the time label.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Picks the tint for the player bar. -1 takes the primary colour of the theme named by the
   * toolbar_theme attribute; any other value is used as is. The inactive tint blends that theme
   * with the active tint. Buttons, title and times get the active tint, while shuffle and repeat
   * start inactive until their updaters recolour them by mode.
   */
  private void applyToolbarTheme(int primaryColor){
    int toolbarThemeId;
    int toolbarThemeId2;
    ImageView playButton;
    ImageView pauseButton;
    TextView titleView;
    TextView timeView;
    ImageView prevButton;
    ImageView nextButton;
    ImageView indicatorView;
    if (primaryColor == -1) {
      toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        this.activeTint = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, toolbarThemeId));
      }
    } else {
      this.activeTint = primaryColor;
    }
    this.inactiveTint = this.activeTint;
    toolbarThemeId2 = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (toolbarThemeId2 != 0) {
      this.inactiveTint = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarThemeId2), this.activeTint);
    }
    playButton = (ImageView)findViewById(R.id.play);
    pauseButton = (ImageView)findViewById(R.id.pause);
    titleView = (TextView)findViewById(R.id.track_title);
    timeView = (TextView)findViewById(R.id.time_current);
    if (playButton != null) {
      playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
    }
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
    }
    if (titleView != null) {
      titleView.setTextColor(this.activeTint);
    }
    if (timeView != null) {
      timeView.setTextColor(this.activeTint);
    }
    prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
    }
    nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
    }
    indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicatorView != null) {
      indicatorView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorView != null) {
      indicatorView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    timeView = (TextView)findViewById(R.id.time_total);
    if (timeView != null) {
      timeView.setTextColor(this.activeTint);
    }
  }

  /**
   * The cache maps a url to a file path string; the result is true only when that path exists on
   * disk. No cache, or a null or empty url, gives false.
   */
  private static boolean file_Exists(AudioCacheService cache, String uriString)
  {
    if (cache != null && uriString != null && uriString.length() > 0)
    {
      String filePath = cache.getString(uriString);
      if (new File(filePath).exists())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the request and position first so a later permission callback can finish the job.
   * Without storage permission it either explains through a confirm dialog and then asks, or asks
   * at once, and the answer arrives in onRequestPermissionsResult. With permission it sets the
   * sound right away and clears the pending pair.
   */
  private void setSoundWithPermission(int requestCode, int position)
  {
    pendingPermissionRequest = requestCode;
    pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // The stored request code is passed on, so onRequestPermissionsResult maps it back
                // to the right sound type and position.
                ActivityCompat.requestPermissions(Audio253500.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } , pendingPermissionRequest);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              {
                // Declining or cancelling the explanation drops the pending request so a later
                // callback cannot act on it.
                pendingPermissionRequest = -1;
                pendingPosition = -1;
                break;
              }
              default:
              {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingPosition = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // Each request code maps to one RingtoneManager type; any other code sets nothing but still
      // clears the pending pair.
      switch (requestCode)
      {
        case PERMISSION_REQUEST_RINGTONE:
        {
          setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case PERMISSION_REQUEST_NOTIFICATION:
        {
          setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case PERMISSION_REQUEST_ALARM:
        {
          setTrackAs(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
        {
          break;
        }
      }
      pendingPermissionRequest = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the manager to load the saved JSON file, passing the maximum age through; the outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent loadIntent = new Intent("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.LOAD", null, this, Audio253500_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253500_playlist.json");
    loadIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }

  /**
   * Completes a track info fetch. Task and item are cleared first, so the wait dialog's cancel and
   * onSaveInstanceState no longer refer to it. The dialog work is posted to uiHandler so it runs
   * on the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    trackInfoItem = null;

    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(TRACK_INFO_WAIT_DIALOG);
          // TrackInfo2.none() marks a fetch with no result. With a result, a title "Song" and a
          // name "Radio" give "Song", a blank line, then "Radio"; an empty name leaves just the
          // title.
          if (info != null && info != TrackInfo2.none())
          {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getName().length() > 0)
            {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // Builds the status block from the fetched counts, one line each for online state,
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared, so onPrepareDialog hides those rows for every
          // freshly fetched item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          differsFromLastBadHtml(item.url);
        }
      });
    }
  }

  /**
   * True only for a non-null url that differs from lastBadHtml; null gives false. The wait dialog
   * uses it to skip fetching a url equal to lastBadHtml and show empty info instead.
   */
  private boolean differsFromLastBadHtml(String html)
  {
    if (html != null)
    {
      if (!html.equals(lastBadHtml))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or an
   * outside touch goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of the two buttons is visible when both exist: pause only when playing and the
   * service holds this screen's playlist, play otherwise. Example: playing another screen's
   * playlist shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlayingCurrent)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlayingCurrent)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the track isn't a live stream and, for ringtones, the device has a phone radio; each failure
   * shows a toast and returns. The item, folder and type then go to SetRingtoneService.
   */
  private void setTrackAs(int position, int which)
  {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    if (audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.metadataSource.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE", which);
    startService(intent);
  }

  /**
   * Before Android M no runtime grant was needed to write system settings; from M on the system's
   * canWrite check decides.
   */
  private boolean canWriteSettings()
  {
    int sdkVersion = android.os.Build.VERSION.SDK_INT;
    if (sdkVersion < android.os.Build.VERSION_CODES.M)
    {
      return true;
    }
    else
    {
      return Settings.System.canWrite(this);
    }
  }

  /**
   * Stores the pending pair, then offers the system write-settings screen for this package. Its
   * result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which resumes the job
   * through setSoundWithPermission.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    pendingPermissionRequest = requestCode;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev698257.app729053"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          {
            pendingPermissionRequest = -1;
            pendingPosition = -1;
            break;
          }
          default:
          {
            pendingPermissionRequest = -1;
            pendingPosition = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPosition = -1;
      }
    });
  }

  /**
   * Gives a new playlist to the service while keeping its current track. A service without a
   * playlist takes it directly. Otherwise, if the old list isn't equal to the playlist field and
   * isn't the same playlist as the new one, nothing is pushed.
   */
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null)
      {
        Playlist.resetRandom();
        if (!oldPlaylist.isEqualTo(playlist))
        {
          if (!oldPlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // When the old list's current index still names the service's current item, that index
          // is reused as is. Otherwise the item is looked up in the new list, first as an item and
          // then by url. Example: old index -1 and the playing track at position 4 of the new list
          // gives index 4.
          int currentIndex = oldPlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOf(currentItem.url);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // An index not found (-1) or out of range leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state into the list before the service receives it.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts; any other type throws, and
   * every caller in this class passes one of the three.
   */
  private String getSoundTypeName(int type)
  {
    String typeName = "";

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return typeName;
  }

  /**
   * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
   * scrolls to the listIndex written by saveListPosition, or 0 when none was saved.
   */
  void refreshTrackList()
  {
    if (trackList != null)
    {
      if (trackList.getAdapter() == null)
      {
        trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253500));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (savedPrefs != null)
      {
        int listIndex = savedPrefs.getInt("listIndex", 0);
        if (trackLayoutManager != null) trackLayoutManager.scrollToPosition(listIndex);
      }
      // Autoplay starts track 0 only when the service is stopped, or paused on another playlist,
      // so a paused copy of this playlist is not restarted.
      if (pendingAutoPlay && playlist != null && audioService != null)
      {
        boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
        {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Reads the preferences file that setShuffleMode writes. The default is the SEQUENTIAL name, and
   * valueOf either returns a constant or throws, so the fallback below runs only when no
   * preferences object was returned.
   */
  Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences savedPrefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
    Playlist.ShuffleMode shuffleMode = null;
    if (savedPrefs != null)
    {
      String name = Playlist.ShuffleMode.SEQUENTIAL.name();
      shuffleMode = Playlist.ShuffleMode.valueOf(savedPrefs.getString("PLAYLIST_MODE", name));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * SHUFFLE keeps the current drawable and gives it the active tint; every other mode resets the
   * shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences savedPrefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
    Playlist.RepeatMode repeatMode = null;
    if (savedPrefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(savedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * OFF shows the repeat icon inactive, ALL_TRACKS shows it active, and ONE_TRACK switches to the
   * repeat-one icon with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    final ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorView != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(ThemeUtils.resolveColor(Audio253500.this, R.attr.colorPrimary));
          indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The view is found lazily and cached; when the layout has no such view the call does nothing.
   */
  private void setCurrentTimeText(String currentTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTimeText(String totalTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's copy, shuffling each when
   * shuffle is turned on. The service copy is shuffled only when it doesn't match this screen's
   * list, or there is no local list. The mode is then shown, persisted and announced.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt)
  {
    Playlist audioPlaylist = null;
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    if (audioService != null)
    {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.matches(playlist) : true))
      {
        audioPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences savedPrefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
    if (savedPrefs != null)
    {
      SharedPreferences.Editor editor = savedPrefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes to storage synchronously, so the stored mode is on disk before the toast
        // appears.
        editor.commit();
      }
    }
    if (prompt != null && prompt.length() > 0)
    {
      showToast(prompt);
    }
  }

  /**
   * Sets the mode on the service and the local playlist, updates the indicator, stores the mode
   * name for loadRepeatMode and shows the prompt when one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
  {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences savedPrefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
    if (savedPrefs != null)
    {
      SharedPreferences.Editor editor = savedPrefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (prompt != null && prompt.length() > 0)
    {
      showToast(prompt);
    }
  }

  /**
   * Seeds the manager's static holder with a playlist built from an expander given id, source,
   * modes and owner class but no track arrays. The manager fills it from the four resource arrays
   * and saves it to the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
   * spinner started here stops in the receiver.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253500_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio253500/playlist_729053_698257_253500";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio253500_PlaylistManager.setPlaylist(expander.build());

    expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253500_track_files);
    expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253500_track_titles);
    expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253500_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253500_track_types);
    expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253500_playlist.json");
    expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * The manager reads the playlist from its static holder, so setPlaylist must come before
   * startService.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.SAVE", null, this, Audio253500_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253500_playlist.json");
    Audio253500_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds "title (artist, album, year)" and leaves out empty parts. For example, a title Song
   * with only year 1999 gives "Song (1999)". With no title it falls back to the url, and with
   * neither it is empty. A non-empty result is wrapped in the listening_to text.
   */
  private String describeTrack(AudioItem track)
  {
    String itemDesc = "";
    if (track != null)
    {
      String title = track.title;
      if (title != null && title.length() > 0)
      {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        itemDesc = title;
        if (haveArtist || haveAlbum || haveYear)
        {
          itemDesc = itemDesc + " (";
          if (haveArtist)
          {
            itemDesc = itemDesc + artist;
            if (haveAlbum)
            {
              itemDesc = itemDesc + ", " + album;
            }
            if (haveYear)
            {
              itemDesc = itemDesc + ", " + year;
            }
          }
          else if (haveAlbum)
          {
            itemDesc = itemDesc + album;
            if (haveYear)
            {
              itemDesc = itemDesc + ", " + year;
            }
          }
          else if (haveYear)
          {
            itemDesc = itemDesc + year;
          }
          itemDesc = itemDesc + ")";
        }
        // With showsUrl the url follows after a space, for example Song (1999), a space and then
        // the url.
        if (track.showsUrl())
        {
          if (itemDesc.length() > 0) itemDesc = itemDesc + " ";
          itemDesc = itemDesc + track.url;
        }
      }
      else
      {
        String url = track.url;
        if (url != null && url.length() > 0)
        {
          itemDesc = track.url;
        }
      }
    }
    return itemDesc.length() > 0 ? getString(R.string.listening_to, itemDesc) : "";
  }

  /**
   * Routes the control buttons. Play pushes this screen's playlist to the service and starts it at
   * the playlist's current index. Prev and next go to the service only when it plays this
   * playlist; otherwise they just move this list's current index and redraw the rows.
   */
  @Override
  public void onClick(View target)
  {
    if (target != null)
    {
      int viewId = target.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the service is told to start at index 0.
          playIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(Audio253500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(Audio253500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // The stored mode, not the button's look, decides the toggle, so the first tap after
        // restart still flips correctly.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the mode and
        // shows a toast.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode)
        {
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
  }

  /**
   * True only when the service is bound, this screen has a playlist and the service holds one that
   * isSameAs it; most player UI updates depend on this.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (
      audioService != null
      &&
      playlist != null
      &&
      playlist.isSameAs(audioService.getPlaylist())
      );
  }

  /**
   * Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the spinner
   * once the refresh item exists.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
      // Swaps in the refresh action view and posts it with the rotate animation to
      // AnimationStarter on the UI handler.
      uiHandler.post(new AnimationStarter(android.support.v4.view.MenuItemCompat.getActionView(refreshMenuItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
      refreshAnimationPending = false;
    }
    else
    {
      refreshAnimationPending = true;
    }
  }

  /**
   * Removing the action view restores the plain refresh icon; the pending flag is cleared too, so
   * a later menu creation won't restart it.
   */
  void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshAnimationPending = false;
  }

  /**
   * One Toast is reused, so quick toggles replace the text shown instead of queueing a toast per
   * tap.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // True when there is no telephony manager or the device has a phone radio
  private boolean hasPhoneService()
  {
    TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's item id is the row position, which onContextItemSelected reads back. Only info,
   * ringtone, notification, alarm and share entries are added here, each behind its own flag, and
   * ringtone also requires a phone radio.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(ITEM_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService())
      {
        menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed)
      {
        menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed)
      {
        menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Moves this list's current index, fetches the item through the adapter and, when both item and
   * service exist, pushes the playlist and starts playing that index. Without a binding the same
   * intent is used to bind; otherwise the UI refreshes at once.
   */
  private void playTrack(final int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    if (adapter != null)
    {
      audioItem = (AudioItem) adapter.getItem(position);
    }
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Nulled so updatePlayerUi fetches the new track's title from the service.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerUi();
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  @Override
  protected boolean isParentReachable()
  {
    return sParentChecker.isReachable(this, "material");
  }
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio253500_activity_title);
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Share is shown as an action or removed, depending on shareInActionBar. The refresh item is
   * kept only when refreshNeeded, and a spinner requested earlier starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareInActionBar){
      MenuItem shareOption = menu.findItem(R.id.share);
      if (shareOption != null) {
        shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareOption != null) {
          shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareOption.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }else {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimationPending)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null)
      {
        MenuItem currentShuffleMode = shuffleSubmenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (currentShuffleMode != null) currentShuffleMode.setChecked(true);
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null)
      {
        int id;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode)
        {
          case OFF:
          {
            id = R.id.repeat_mode_off;
            break;
          }
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }
          default:
          {
            id = R.id.repeat_mode_off;
            break;
          }
        }
        MenuItem currentRepeatMode = repeatSubmenu.findItem(id);
        if (currentRepeatMode != null) currentRepeatMode.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The shuffle cases leave actionPerformed false, so super.onOptionsItemSelected also receives
   * them; the repeat cases count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean actionPerformed = false;
    switch (menuItem.getItemId())
    {
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        actionPerformed = true;
        break;
      }
      case R.id.goto_current_track:
      {
        Toast.makeText(Audio253500.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        actionPerformed = true;
        break;
      }
      case R.id.refresh:
      {
        // Saves the scroll position first, so refreshTrackList returns to it after the expanded
        // list arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        actionPerformed = true;
        break;
      }
      // Prefers the service's current title, unless it is the no_track text, plus the url when the
      // item shows it. Otherwise it describes this playlist's current item, and the app name is
      // the last fallback.
      case R.id.share:
      {
        String itemDesc = "";
        if (audioService != null && audioService.hasTrack())
        {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
          {
            itemDesc = getString(R.string.listening_to, trackTitle);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.showsUrl())
          {
            if (itemDesc.length() > 0) itemDesc = itemDesc + " ";
            itemDesc = itemDesc + track.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem track = playlist.urlAtCurrent();
          itemDesc = describeTrack(track);
        }
        if (itemDesc.length() == 0)
        {
          itemDesc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
        startActivity(shareIntent);
        actionPerformed = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          actionPerformed = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          actionPerformed = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          actionPerformed = true;
        }
        break;
      }
    }
    return (actionPerformed || super.onOptionsItemSelected(menuItem));
  }

  /**
   * Reads the item id as a track position; -1 goes to super. Every group handled here reports
   * true, even when nothing happened, and unknown groups are passed to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
        // Sound items check system write permission first and then storage permission inside
        // setSoundWithPermission; each step that needs the user stores the position to resume
        // later.
        case RINGTONE_GROUP:
        {
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
            }
          }
          break;
        }
        case NOTIFICATION_SOUND_GROUP:
        {
          if (notificationSoundAllowed)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
            }
          }
          break;
        }
        case ALARM_SOUND_GROUP:
        {
          if (alarmSoundAllowed)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(PERMISSION_REQUEST_ALARM, itemId);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
            }
          }
          break;
        }
        case SHARE_GROUP:
        {
          if (shareAllowed)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                String itemDesc = describeTrack(audioItem);
                if (itemDesc.length() == 0)
                {
                  itemDesc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        }
        // Only records the item and shows the wait dialog; its onPrepareDialog step starts the
        // fetch.
        case ITEM_INFO_GROUP:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              audioItem.metadataSource.isLive();
              trackInfoItem = audioItem;
              showDialog(TRACK_INFO_WAIT_DIALOG);
            }
          }
          break;
        }
        // Uses the bound cache service directly when available, otherwise starts it with a
        // DOWNLOAD intent; this group passes true where the download-only group below passes
        // false.
        case DOWNLOAD_TRACK_GROUP:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.metadataSource.isLive())
            {
              if (cacheService != null)
              {
                cacheService.download(audioItem.url, false, true);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case DOWNLOAD_TRACK_ONLY_GROUP:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.metadataSource.isLive())
            {
              if (cacheService != null)
              {
                cacheService.download(audioItem.url, false, false);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        }
        case CANCEL_DOWNLOAD_GROUP:
        {
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        }
        case PLAY_TRACK_GROUP:
        case START_GROUP:
        {
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case PAUSE_GROUP:
        {
          // Pause and stop act only on the row that is current in the playlist the service is
          // playing.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case STOP_GROUP:
        {
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        // Stores 0 for the track's url in the cache service; the row playing now is also seeked to
        // the start. Rows redraw only when something was written.
        case SEEK_TO_START_GROUP:
        {
          if (audioService != null && playlist != null)
          {
            boolean listChanged;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.putInt(playlist.urlAt(itemId), 0);
              }
              listChanged = true;
            }
            else if (cacheService != null)
            {
              cacheService.putInt(playlist.urlAt(itemId), 0);
              listChanged = true;
            }
            else
            {
              listChanged = false;
            }
            if (listChanged)
            {
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        case DELETE_CACHED_FILE_GROUP:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteDownload(audioItem.url);
              }
              else
              {
                Intent deleteIntent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", audioItem.url);
                startService(deleteIntent);
              }
            }
          }
          break;
        }
        default:
        {
          return super.onContextItemSelected(item);
        }
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * An empty grantResults array, as with an interrupted request, counts as a denial. The pending
   * pair is cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSION_REQUEST_RINGTONE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingPosition = -1;
  }

  /**
   * On return from the settings screen the check is repeated. When granted, the stored request
   * resumes through setSoundWithPermission, which may still ask for storage permission; when
   * refused, the pending pair is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPosition != -1) {
            setSoundWithPermission(pendingPermissionRequest, pendingPosition);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * For the info dialog each row's heading, line and text are shown only when the field has text
   * and hidden otherwise. For the wait dialog the metadata fetch starts here, since this runs each
   * time the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    View view;
    View line;
    TextView text;
    switch (id)
    {
      case TRACK_INFO_DIALOG:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              textView.setText(trackInfoTitle);
            }
            else
            {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          view = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          view = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          view = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          view = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                scroll.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    // Posted so the scroll is applied after layout has measured the new text,
                    // restoring the offset saved in onSaveInstanceState.
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
        }
        break;
      }
      case TRACK_INFO_WAIT_DIALOG:
      {
        final AudioItem item = trackInfoItem;
        if (item != null)
        {
          // Live items are fetched over the network unless the url equals lastBadHtml, in which
          // case empty info is shown at once.
          if (item.metadataSource.isLive())
          {
            if (differsFromLastBadHtml(item.url))
            {
              trackInfoItem = item;
              MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio253500_TrackInfoResultListener(this, item));
              trackInfoTask = fetchTask;
              fetchTask.execute(new String[]{item.url});
            }
            else
            {
              showTrackInfo(item, TrackInfo2.none());
            }
          }
          else
          {
            trackInfoItem = item;
            Audio253500_TrackInfoMetadataCallback receiver = new Audio253500_TrackInfoMetadataCallback(this, item);

            if (item.isAsset())
            {
              MetadataTask assetTask = new MetadataTask(receiver);
              trackInfoTask = assetTask;

              try
              {
                String uri = item.url;
                String folder = playlist != null ? playlist.folder : null;
                // Assets are opened relative to the playlist folder; for example folder music and
                // url a.mp3 open music/a.mp3.
                if (folder != null && !"".equals(folder))
                {
                  uri = folder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(uri);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException e)
              {
                // When the asset can't be opened the fetch is dropped and the helper runnable is
                // posted with the item, instead of leaving the wait dialog up.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (uiHandler != null)
                {
                  uiHandler.post(new Audio253500_ShowTrackInfoRunnable(this, item));
                }
              }
            }
            else
            {
              FileInfoTask fileTask = new FileInfoTask(receiver);
              trackInfoTask = fileTask;
              fileTask.execute(new String[] { item.url });
            }
          }
        }
        else
        {
          // Without an item there is nothing to fetch, so the error runnable is posted instead.
          if (uiHandler != null)
          {
            uiHandler.post(new Audio253500_TrackInfoErrorRunnable(this));
          }
        }
        break;
      }
      default:
      {
        break;
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case TRACK_INFO_WAIT_DIALOG:
      {

        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the wait dialog stops the fetch and removes the dialog, so the next
        // showDialog builds it afresh and prepares a new fetch.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(TRACK_INFO_WAIT_DIALOG);
              }
          }
        });
        break;
      }
      case TRACK_INFO_DIALOG:
      {
        // Inflated here and kept so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position; both dismiss paths clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = dialogBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the player bar, wires buttons and the list, restores dialog and refresh state, then
   * gets the playlist: loaded or expanded through the manager when expandable, built directly from
   * resources otherwise, or left to pending manager broadcasts when a load is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio253500_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared in the inflated layout instead of assigning a new one.
      musicControls.setInflatedId(View.NO_ID);
      View inflatedView = musicControls.inflate();
      if (inflatedView == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton button;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    if (accentColor == -1)
    {
      accentColor = AppInfo.getAccentColor(this);
    }

    // Restore instance state
    boolean infoRestored = false;
    Playlist.PlaylistExpander expander;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys match those written in onSaveInstanceState; a missing string key yields null.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) infoRestored = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingAutoPlay = false;

    // When the manager is already loading, as after a recreation, its broadcast will deliver the
    // playlist, so only the refresh flags and spinner are restored below.
    if (!Audio253500_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio253500_track_types, R.array.Audio253500_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // Load the saved playlist unless it was last used more than 24 hours ago
        long maxAge = (showingTrackInfo || infoRestored) ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      }
      else
      {
        expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio253500/playlist_729053_698257_253500";
        expander = expander.withTracks(this, R.array.Audio253500_track_files, R.array.Audio253500_track_titles, R.array.Audio253500_track_descriptions, R.array.Audio253500_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = getClass().getName();
        // The non-expandable playlist is built in memory and shown at once, with no manager round
        // trip.
        playlist = expander.build();

        refreshTrackList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio253500_track_types, R.array.Audio253500_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio253500_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContainer);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) lastRotation = display.getRotation();

    // -1 makes applyToolbarTheme take the tint from the toolbar theme.
    int modifier = -1;
    applyToolbarTheme(modifier);
  }

  /**
   * Binds the player service once and registers the three receivers only when their fields are
   * null; onStop unregisters them and nulls the fields, so each start and stop pair registers each
   * receiver once.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the player service
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev698257.app729053.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Player service broadcasts
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev698257.app729053.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Set ringtone broadcast
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist manager broadcast
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes the player bar from the service if it is already bound; otherwise the seek bar is
    // disabled until onServiceConnected.
    updatePlayerUi();
  }

  // Save position in playlist
  private void saveListPosition()
  {
    if (trackLayoutManager != null)
    {
      int firstVisibleItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1)
      {
        // No item is completely visible
        firstVisibleItem = 0;
      }
      SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (savedPrefs != null)
      {
        SharedPreferences.Editor editor = savedPrefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null)
          {
            // The player state and current index go into this activity's own preferences next to
            // listIndex, which refreshTrackList reads back.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * On return to an expandable screen the manager's status picks the path: an expanded playlist is
   * expanded again, a saved one is reloaded with a 24-hour maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.showInterstitial();

      // If a playlist is expanded then expand it again, if it is saved then load it
      PlaylistStatus status = Audio253500_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is open; otherwise
    // the last stored offset is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Raised while the activity is kept across a configuration change and reset in onPause.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    retainedForConfigChange = false;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds the player, unregisters the receivers and nulls cached views so onStart finds them
   * again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio253500_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Tell the service we are done with it, also while its binding is still pending
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Cancels any running metadata fetch, stops the blinker so its ticks stop touching the view, and
   * drops the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    if (blinker != null) blinker.stop();

    audioService = null;
  }

  // Set the title of the currently playing track
  private void setTrackTitle(String title)
  {
    // statusText is recorded even when the view is missing, so it still reaches the instance state
    // bundle.
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * A colour of -1 leaves the player bar background as it is; bodyTextColor goes to
   * applyToolbarTheme, where -1 again means the theme's own colour.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int bodyTextColor)
  {
    if (color != -1)
    {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }
}
