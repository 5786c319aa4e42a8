/*
 * Shows one fixed playlist of audio tracks, plays it through a bound AudioService and lets the
 * user act on single tracks from a context menu. The playlist is either built at once from
 * resource arrays or, when it can expand, loaded or expanded in the background by
 * Audio253550_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * turns into a new playlist. Playback state reaches the screen by two routes: AudioServiceReceiver
 * reacts to the service's broadcasts, and progressUpdater polls the position once a second while a
 * track plays. onStart binds the service and registers the receivers, and onStop undoes both and
 * saves an expandable playlist, so the two must stay paired. Setting a track as a ringtone,
 * notification or alarm sound first needs the write-settings right, then the storage permission,
 * with the chosen type and index held in pendingRingtoneType and pendingItemIndex between those
 * steps.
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
 * Activity behind the audio screen. It listens for clicks on its own controls and receives row
 * clicks and context menu requests from the PlaylistAdapter it installs in setupTrackList.
 */
public class Audio253550
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuCreator
{
	private static boolean              sFirstLaunch = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the parent screen
	 * under the key "material".
	 */
	private static MivorioActivity.ParentReachability       parentReachability = new MivorioActivity.ParentReachability();
	/**
	 * Background colour of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int                         toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String                      statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it keeps its value after
	 * onServiceDisconnected; serviceBound tracks the connection itself.
	 */
	private AudioService                audioService;
	private AudioServiceReceiver        audioStateReceiver;
	/**
	 * Set and cleared by cacheConnection. When cacheService is null, the download and delete menu
	 * actions send intents to AudioCacheService instead of calling it.
	 */
	private boolean                     cacheServiceBound;
	private AudioCacheService           cacheService;
	private SetRingtoneReceiver         ringtoneReceiver;
	private PlaylistManagerReceiver     playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStatusTask             cacheStatusTask;
	/**
	 * Body of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState to fill the rows and keep the scroll position.
	 */
	private View                        trackInfoView;
	/**
	 * Scroll offset of the track info dialog, kept across recreation so onPrepareDialog can scroll
	 * back to it.
	 */
	int									trackInfoScrollY;
	/**
	 * Text for the track info dialog. setStreamTrackInfo fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog hides any row whose text is
	 * null or empty.
	 */
	String                              trackInfoTitle;
	String                              trackInfoAlbum;
	String                              trackInfoArtist;
	String                              trackInfoYear;
	String                              trackInfoShoutcast;
	String								trackInfoDescription;
	/**
	 * Item whose details are being fetched for the track info dialog. It is saved as a parcelable,
	 * so a fetch that was under way when the activity was recreated counts as restored track info
	 * in onCreate.
	 */
	AudioItem                           pendingTrackInfoItem;
	/**
	 * Running fetch for the track info dialog. Cancelling the progress dialog and onDestroy both
	 * cancel it; showTrackInfo clears it when a result arrives.
	 */
	MetadataSource	                    trackInfoTask;
	/**
	 * Restored from the "LastBad7Html" key. onPrepareDialog skips the live metadata fetch for an
	 * item whose url equals this value and shows the dialog without stream details.
	 */
	volatile String                     lastErrorHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager instead of being built in place; it decides whether onStop saves and onRestart
	 * reloads the playlist.
	 */
	private boolean                     playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist; onServiceConnected
	 * and setupTrackList each check it and clear it after acting.
	 */
	private boolean                     refreshPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean                     retainingInstance;
	protected RecyclerView		        trackList;
	protected LinearLayoutManager		layoutManager;
	/**
	 * Refresh entry of the options menu. It stays null until onCreateOptionsMenu runs, and it is
	 * null whenever the refresh entry was removed.
	 */
	private MenuItem                    refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean                     startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is kept across recreation.
	 */
	private boolean                     needRefreshAction;
	/**
	 * True while the track info dialog is shown. onPrepareDialog fills the dialog only when this
	 * is set, and both dialog buttons and cancelling clear it.
	 */
	boolean				                showingTrackInfo;
	private Playlist                    playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ItemCache					pendingCacheLoad;
	/**
	 * Views found lazily by id and kept. onStop drops seekBar and trackTitleView, and playTrack
	 * drops trackTitleView so the next updateSeekBar takes the title from the service again.
	 */
	private SeekBar                     seekBar;
	private TextView                    currentTimeView;
	private TextView                    totalTimeView;
	private TextView                    trackTitleView;
	private ImageButton                 playButton;
	private ImageButton                 pauseButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's accent colour, which is then
	 * passed to AppInfo.getAppName when share text is built.
	 */
	int                                 defaultColor = -1;
	/**
	 * Sound type and track waiting on a permission step, as a MENU_ITEM_SET_* constant and a
	 * playlist index. -1 in both means nothing is waiting.
	 */
	private int                         pendingRingtoneType = -1;
	private int                         pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType                  playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast                       toast = null;
	/**
	 * Tints for the controls. They hold this start value until applyThemeColors derives them from
	 * the toolbar theme or the toolbar swatch.
	 */
	private int                         primaryColor = 0xDFFFFFFF;
	private int                         inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice while a bind is still pending.
	 */
	private boolean                     serviceBound = false;
	private boolean                     bindRequested = false;
	private boolean                     ringtoneMenuEnabled = false;
	private boolean                     notificationMenuEnabled = false;
	private boolean                     alarmMenuEnabled = false;
	private boolean                     shareMenuEnabled = false;
	private boolean                     shareActionEnabled = false;
	private boolean                     blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted work runs on the main thread, where
	 * dialogs and views may be touched.
	 */
	private final Handler               handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int	                        displayRotation = -1;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	static final int _DIALOG_TRACK_INFO      	= 2;
	static final int _DIALOG_GETTING_TRACK_INFO    	= 3;
	private static final int 	TOAST_LENGTH_LONG   = Toast.LENGTH_LONG;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age when a saved playlist is
	 * loaded.
	 */
	private static final long           MILLISECS_PER_DAY = 86400000;// Number of millisecs. in 1 day
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound change.
	 */
	private static final int            REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu actions. onCreateContextMenu uses them as menu group ids and puts the playlist
	 * position in the item id. The first three also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	static final int    MENU_ITEM_SET_RINGTONE = 1;
	static final int    MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
	static final int    MENU_ITEM_SET_ALARM_SOUND = 3;
	static final int    MENU_ITEM_SHARE = 4;
	static final int    MENU_ITEM_TRACK_INFO = 6;
	static final int    MENU_ITEM_DOWNLOAD = 11;
	static final int    MENU_ITEM_DOWNLOAD_WITHOUT_PLAYING = 12;
	static final int    MENU_ITEM_CANCEL_CACHING = 13;
	static final int    MENU_ITEM_PLAY = 14;
	static final int    MENU_ITEM_SCROLL_TO = 15;
	static final int    MENU_ITEM_PLAY_PLAYLIST = 16;
	static final int    MENU_ITEM_STOP_PLAYLIST = 17;
	static final int    MENU_ITEM_RESET_PLAYLIST = 18;
	static final int    MENU_ITEM_DELETE_CACHED = 19;

	/**
	 * Gets the AudioService instance through the binder's reference and reconciles its playlist
	 * with the one shown here.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder carries a reference to the service object, so the activity calls the
			// service directly instead of only sending intents.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			// Runs before the playlist checks below, so the seek bar, times and buttons reflect
			// the service as soon as it connects.
			updateSeekBar();
			// A paused track of this playlist keeps the time display blinking after a reconnect.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
			{
				startTitleBlink();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is treated the same: it is given this
				// screen's playlist.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When both describe the same playlist, the screen takes the service's object,
					// so the list, the current index and the play state stay one shared instance.
					if (playlist.isSameAs(servicePlaylist))
					{
						// The service plays the same playlist, so share its instance
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet, so give it the one shown here
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Start of track 0 that was held back until the service was connected.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			// Shuffle and repeat icons come from the saved preferences, not from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// Gets the cache service through the same kind of binder and points it at this
			// screen's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio253550_cache.dat");
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			cacheServiceBound = false;
			// Drops a pending cache load, since there is no service left to complete it.
			pendingCacheLoad = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while a track plays. Each run reposts itself only when
	 * isPlaying is still true, so the loop ends on its own after pause or stop and updateSeekBar
	 * starts it again.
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
					// A position of -1 means the service could not report one; the label then
					// shows 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title with album, artist and year in brackets, then
	 * the url when the item shows its url. Without a title the url is used alone. For title
	 * "Song", album "A", artist "B" and an empty year the text is "Song (A, B)", which is then
	 * wrapped by the listening_to string. The method returns "" for a null item or when there is
	 * neither title nor url, and callers fall back to the app name.
	 */
	private String buildListeningText(AudioItem currentItem)
	{
		String description;
		if (currentItem != null)
		{
			description = currentItem.title;
			if ((description != null) && (description.length() > 0))
			{
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// The bracket is only added when at least one of the three parts is present, and
				// the parts are joined with ", " in the order album, artist, year.
				if ( hasAlbum || hasArtist || hasYear )
				{
					description += " (";
					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
						{
							description += ", " + artist;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				if (currentItem.showsUrl())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += currentItem.url;
				}
			}
			else
			{
				String uri = currentItem.url;
				if ((uri != null) && (uri.length() > 0))
				{
					description = currentItem.url;
				}
				else
				{
					description = "";
				}
			}
		}
		else
		{
			description = "";
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Changes a system sound for one track once the storage permission is held. With the
	 * permission it starts the service right away and clears the pending values. Without it, the
	 * values stay set so onRequestPermissionsResult can finish the job; the request code is the
	 * MENU_ITEM_SET_* constant.
	 */
	private void setAsSound(int soundTypesFlag, int index)
	{
		pendingRingtoneType = soundTypesFlag;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation is due, a confirm dialog is shown first. Only
			// its OK button sends the permission request; Cancel, any other button and dismissing
			// the dialog all clear the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio253550.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), confirmClickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundTypesFlag);
			}
		}
		else
		{
			// Maps the menu constant to the RingtoneManager type. Any other value starts nothing
			// but still clears the pending values.
			switch (soundTypesFlag)
			{
				case MENU_ITEM_SET_RINGTONE:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_SET_NOTIFICATION_SOUND:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_SET_ALARM_SOUND:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, limited by the given
	 * maximum age in milliseconds. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxTimestampMillisecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.LOAD", null, this, Audio253550_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253550_playlist.json");
		loadIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimestampMillisecs);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields for one item from optional stream details. The stream name goes
	 * under the item title after a blank line, and the shoutcast text holds five lines: status,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
	 * cleared, so onPrepareDialog hides those rows.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// TrackInfo2.none() is compared by identity and marks a failed or skipped lookup; then
		// only the item's own title is shown.
		if ((trackInfo != null) && (trackInfo != TrackInfo2.none()))
		{
			String nl = System.getProperty("line.separator");
			if (trackInfo.getName().length() > 0)
			{
				trackInfoTitle = item.title + nl + nl + trackInfo.getName();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a track info fetch. The task and pending item are cleared at once, and the dialog
	 * work is posted to the main-thread handler because a result may come from a background task.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismiss the progress dialog
					removeDialog(_DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(_DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.url);
				}
			} );
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
	 * other value restore the shuffle drawable and tint it with the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode modeFlag)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			switch (modeFlag)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist, updates the
	 * icon, stores the mode and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode modeFlag, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = modeFlag;
			if (modeFlag == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = modeFlag;
			// The service's playlist is shuffled again only when it does not match the screen's
			// playlist; a matching one is left as it is after the shuffle above. Without a screen
			// playlist, it is always shuffled.
			if ((modeFlag == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? ! servicePlaylist.matches(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(modeFlag);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name; getSavedShuffleMode reads it back with valueOf, so renaming
				// a constant would break values already stored. commit writes at once, before the
				// toast.
				editor.putString("PLAYLIST_MODE", modeFlag.name());
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) )
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable in the primary colour, ALL_TRACKS shows the plain
	 * repeat drawable in the primary colour, and OFF or any other value shows the plain drawable
	 * in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode modeFlag)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (modeFlag)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, refreshes the icon and stores the mode
	 * under REPEAT_MODE for getSavedRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode modeFlag, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(modeFlag);
		}
		if ( playlist != null )
		{
			playlist.repeatMode = modeFlag;
		}
		updateRepeatIndicator(modeFlag);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", modeFlag.name());
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) )
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so each caller tells OK from Cancel by the which
	 * argument; the cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing this
	 * screen's playlist, play in every other case, including when another playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingCurrentService = isPlaying && (isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingCurrentService)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingCurrentService)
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
	 * True only when the cache service is connected, the uri is not empty and a file exists at the
	 * path that the cache stores under that uri.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getString(uri)).exists();
	}

	/**
	 * A null url never counts as different, so it can never start a live metadata fetch.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return (html != null) && ! html.equals(lastErrorHtml);
	}

	/**
	 * Asks the user before opening the system screen that grants the write-settings right. The
	 * type and index stay pending while that screen is open, because onActivityResult retries
	 * setAsSound with them. Cancel, another button or dismissing the dialog clears them.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev698257.app729053"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), confirmClickListener, cancelListener);
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens. When the service has no playlist,
		// the new one is handed over without any index matching.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.resetRandom();
				// When the service already holds this screen's playlist, the index search is
				// skipped and only the player state is copied over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service that plays a different playlist is left alone; the new playlist is
					// not handed to it.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item is the track the
					// service is on. Otherwise the current item is searched in the new playlist,
					// first as an item and then by url, and -1 means not found.
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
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

	/**
	 * Resolves the primary and inactive tints and paints the player controls with them. A
	 * backupColor of -1 means the primary colour comes from the toolbar theme, and when that theme
	 * cannot be resolved the previous primary colour stays. The inactive tint blends the primary
	 * colour with the toolbar theme, or equals the primary colour when the theme is missing.
	 */
	private void applyThemeColors(int backupColor)
	{
		if (backupColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, themeId));
			}
		}
		else
		{
			primaryColor = backupColor;
		}
		inactiveColor = primaryColor;
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, themeId), primaryColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the primary tint when a mode is on.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * Sends a track to SetRingtoneService after checks in this order: external storage mounted, a
	 * playlist exists, the index gives an item, the item is not a live stream, and for a ringtone
	 * the device has telephony. Each failed check shows a long toast and sends nothing.
	 */
	private void startSetRingtoneService(int index, int ringtoneTypeFlag)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.metadataSource.isLive())
					{
						String toneType = getRingtoneTypeName(ringtoneTypeFlag);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, toneType), TOAST_LENGTH_LONG).show();
					}
					else if ( ! hasTelephony() && (ringtoneTypeFlag == RingtoneManager.TYPE_RINGTONE) )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, TOAST_LENGTH_LONG).show();
					}
					else
					{
						Intent trackIntent = new Intent(this, SetRingtoneService.class);
						trackIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM", item);
						trackIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						trackIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeFlag);
						startService(trackIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH_LONG).show();
			}
		}
		else
		{
			String toneType = getRingtoneTypeName(ringtoneTypeFlag);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneType), TOAST_LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Starts a track by index: it selects the index in the playlist, reads the item through the
	 * adapter, hands the playlist to the service and sends it a play intent. trackList must
	 * already exist, which onCreate ensures. Without an item or a service only the selection
	 * changes.
	 */
	private void playTrack(int index)
	{
		// Step 1: Highlight the current item
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Step 2: Start the track
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				// Set up playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				// The play request goes through startService, so the service is started as well as
				// bound, and the TRACK_INDEX extra tells it which track to play.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropping the cached title view makes the next updateSeekBar fetch the title from
				// the service again.
				trackTitleView = null;
				// If not yet bound, the same intent is used to bind; onServiceConnected then calls
				// updateSeekBar, so it is only called here directly when already bound.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String toneType = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				toneType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				toneType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				toneType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return toneType;
	}

	/**
	 * Keeps the text in statusText as well as showing it, so it survives recreation.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
	 * it to the playlist file afterwards. The empty skeleton with id, saved modes and owner class
	 * is passed through a static setter, and the resource ids go as extras. The refresh spinner
	 * then runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253550_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio253550/playlist_729053_698257_253550";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio253550_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253550_track_files);
		expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253550_track_titles);
		expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253550_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253550_track_types);
		expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253550_playlist.json");
		expandIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use and swapping its
	 * playlist later. It then scrolls to the row saved by savePlaybackState.
	 */
	void setupTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253550));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist; a paused track of this playlist is left paused. The flag is
			// cleared either way.
			if (refreshPending && (playlist != null) && (audioService != null))
			{
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the repeat mode saved by setRepeatMode, with OFF as the default name. valueOf throws
	 * instead of returning null, so the fallbacks below apply only when no preferences object is
	 * returned; then the playlist, the service and finally OFF are tried in that order.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode uiMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			uiMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (uiMode == null)
		{
			if (playlist != null)
			{
				uiMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				uiMode = audioService.getRepeatMode();
			}
			else
			{
				uiMode = Playlist.RepeatMode.OFF;
			}
		}
		return uiMode;
	}

	/**
	 * Same lookup for the shuffle mode saved by setShuffleMode, with SEQUENTIAL as the default
	 * name and as the last fallback.
	 */
	Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode uiMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			uiMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (uiMode == null)
		{
			if (playlist != null)
			{
				uiMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				uiMode = audioService.getShuffleMode();
			}
			else
			{
				uiMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return uiMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (the layout manager
	 * reports -1), together with the player state name and current index. These are stored in this
	 * activity's own preferences, not in the shared mode preferences. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most controls and every service broadcast depend on this check: the service is present and
	 * holds the same playlist as the screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * The write-settings right is only asked for from Android 6.0 (API 23) on; on older versions
	 * this is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Shows the time label again after stopping, so it is not left hidden by a blink tick.
	 */
	private void stopTitleBlink()
	{
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony manager counts as having telephony; only a phone type of NONE counts as
	 * none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Turns the refresh entry into a spinning view. If the menu is not built yet, only
	 * startProgressWhenReady is set, and onCreateOptionsMenu calls this again once refreshMenuItem
	 * exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            handler.post(new AnimationStarter(android.support.v4.view.MenuItemCompat.getActionView(refreshMenuItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the spinning view and clears the pending start request.
	 */
	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
	 * the service plays this screen's playlist; without a loaded track it just goes back to 0.
	 * Times the service cannot report (-1) show as 0:00. While playing, the one-second
	 * progressUpdater loop is started again.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only taken from the service when no title view is cached;
					// playTrack and onStop clear the cache to force this.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					// Get the position to show
					int position = audioService.getPosition();
					if (position != -1)
					{
						// We got the position
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// Couldn't get the position
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Get the total duration
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						// We got the duration
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						// Couldn't get the duration
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Not initialized
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user are acted on. The service seeks only when it
						// plays this playlist, but the time label always follows the thumb.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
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
	 * Hands the playlist to the playlist manager through its static setter before the SAVE intent
	 * goes out; the service writes it to the playlist file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.SAVE", null, this, Audio253550_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253550_playlist.json");
		Audio253550_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Rows report a negative position when they have none; those clicks are ignored.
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
	 * Builds the menu for one row. Each action's group id is its MENU_ITEM_* constant and its item
	 * id is the row position, which onContextItemSelected reads back. Track info needs an item,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(MENU_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(MENU_ITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio253550_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared static helper.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On return from the write-settings screen, a granted right retries setAsSound with the
	 * pending type and index, which may still ask for the storage permission; a refused right
	 * clears them. Other request codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
				{
					setAsSound(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop go to the service as intents; prev and next
	 * do the same only when the service plays this playlist, and otherwise only move the selection
	 * in the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Set up playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int seekPos = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", seekPos);
					playIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// Without a service on this playlist, prev and next only move the selection,
					// and the adapter redraws the highlighted row.
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle icon toggles between SEQUENTIAL and SHUFFLE, based on the saved mode
				// rather than the playlist.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each step.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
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
	 * Handles the row menu: the group id picks the action and the item id is the playlist
	 * position. An item id of -1 and unknown groups go to the superclass; every known group counts
	 * as handled even when its checks stop it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int index = item.getItemId();
		if (index != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				case MENU_ITEM_SET_RINGTONE:
				{
					// Each sound action checks the write-settings right first and then lets
					// setAsSound deal with the storage permission, so up to two system prompts can
					// come before the service starts.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSound(MENU_ITEM_SET_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ITEM_SET_RINGTONE, index);
						}
					}
					break;
				}
				case MENU_ITEM_SET_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSound(MENU_ITEM_SET_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ITEM_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}
				case MENU_ITEM_SET_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSound(MENU_ITEM_SET_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ITEM_SET_ALARM_SOUND, index);
						}
					}
					break;
				}
				case MENU_ITEM_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null)
							{
								String description = buildListeningText(item2);
								// An item with neither title nor address gives an empty text, and
								// the app name is shared instead.
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								}

								// Launch share intent
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(Audio253550.this, R.string.error_could_not_get_selected_item, TOAST_LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio253550.this, R.string.error_no_playlist, TOAST_LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				}
				case MENU_ITEM_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							item2.metadataSource.isLive();
							// Only the item is recorded here; onPrepareDialog for the progress
							// dialog starts the fetch that pendingTrackInfoItem points to.
							Audio253550.this.pendingTrackInfoItem = item2;
							showDialog(_DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case MENU_ITEM_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && ! item2.metadataSource.isLive())
						{
							// With a connected cache service the download starts directly;
							// otherwise an intent starts AudioCacheService with the url and the
							// same autoplay choice as an extra.
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, true);
							}
							else
							{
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
				}
				// Same as the download entry, but with autoplay false in both paths.
				case MENU_ITEM_DOWNLOAD_WITHOUT_PLAYING:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && ! item2.metadataSource.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs a connected cache service; without one the entry does nothing.
				case MENU_ITEM_CANCEL_CACHING:
				{
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.url);
						}
					}
					break;
				}
				case MENU_ITEM_PLAY:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// This entry starts the track too, the same way MENU_ITEM_PLAY does.
				case MENU_ITEM_SCROLL_TO:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_ITEM_PLAY_PLAYLIST:
				{
					// Make sure that this is the current playlist
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
					break;
				}
				case MENU_ITEM_STOP_PLAYLIST:
				{
					// Make sure that this is the current playlist
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// On the current track of the playing playlist the service seeks to 0. In both
				// cases the cache stores 0 under the track's url, and the list is redrawn only if
				// something changed. Without a cache service and with another track, nothing
				// changes.
				case MENU_ITEM_RESET_PLAYLIST:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean refreshed;
						// Make sure that this is the current playlist
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.putInt(playlist.urlAt(index), 0);
							}
							refreshed = true;
						}
						else if (cacheService != null)
						{
							cacheService.putInt(playlist.urlAt(index), 0);
							refreshed = true;
						}
						else
						{
							refreshed = false;
						}
						if (refreshed)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_ITEM_DELETE_CACHED:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteDownload(item2.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", item2.url);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen, restores the track info state and either builds the playlist at once or
	 * waits for the playlist manager. The superclass creates the view, so findViewById works from
	 * the first line after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio253550_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// The controls layout is inflated into the stub's place; NO_ID keeps the ids of the
			// inflated layout, which the lookups below rely on.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// No null check: the layout must contain the recycler, and playTrack and setupTrackList
		// use trackList later without checking.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (defaultColor == -1)
		{
			defaultColor = AppInfo.getAccentColor(this);
		}
		boolean restoredTrackInfo = false;
		// Keys must match those written in onSaveInstanceState. restoredTrackInfo is true when a
		// fetch was pending or the info dialog was open.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A refresh never carries over a recreation; only code run after this line can set it.
		refreshPending = false;
		// While the manager is still loading, the playlist arrives later through
		// PlaylistManagerReceiver. A fresh start only works out whether the refresh entry is
		// needed, and the spinner shows only while an expansion runs.
		if (Audio253550_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253550_track_types, R.array.Audio253550_track_files);
			}
			if (Audio253550_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253550_track_types, R.array.Audio253550_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// When track info is being restored, the load asks for maximum age 0 instead of
				// one day.
				loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 : MILLISECS_PER_DAY);
			}
			else
			{
				// A playlist that cannot expand is built here from the four resource arrays with
				// the saved modes, so it is ready without any service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio253550/playlist_729053_698257_253550";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio253550_track_files, R.array.Audio253550_track_titles, R.array.Audio253550_track_descriptions, R.array.Audio253550_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				setupTrackList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}
		// -1 means no backup colour, so the colours come from the toolbar theme until
		// onToolbarSwatchReady supplies better ones.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch( id )
		{
			case _DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int buttonId)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
				break;
			}
			case _DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running fetch and forgets the item, so no
				// info dialog follows.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// Creates the options menu for the app window.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share entry is always shown as an action icon; otherwise it is
		// removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only when needed, and a spinner requested before the menu
		// existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload is called with the inflater and false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Cancels the track info task before the activity is destroyed
	@Override
	protected void onDestroy()
	{
		// Cancels the track info fetch and the blinker, and drops the service reference, so late
		// results have nothing to act on.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		audioService = null;
	}

	// Handles options menu selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio253550.this, R.string.no_current_track, TOAST_LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll and player state before expanding, so setupTrackList can restore
			// the scroll when the new playlist arrives.
			case R.id.refresh:
			{
				// Reload the playlist
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			// The repeat entries act only when a playlist exists; otherwise the event goes on to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Shares the service's track title unless it is empty or the no_track text, adding the
			// url when the current item shows it. Without a loaded track it falls back to the
			// selected playlist item, and as a last resort to the app name.
			case R.id.share:
			{
				String description = "";
				if ( (audioService != null) && audioService.hasTrack() )
				{
					String nowPlaying = audioService.getTrackTitle();
					if ( (nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)) )
					{
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( (currentItem != null) && currentItem.showsUrl() )
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					description = buildListeningText(playlist.urlAtCurrent());
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				}

				// Launch share intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				handled = true;
			}
			break;
			// The shuffle entries leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Scroll and player state are saved on every pause, which is what setupTrackList restores
		// later.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills a managed dialog each time it is shown. The info dialog gets one row per field, each
	 * hidden when its text is empty; the progress dialog starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog( final int id, Dialog dialog )
	{
		super.onPrepareDialog(id, dialog);
		if (id == _DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty title shows the track_has_no_title text instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the newly set text has been
							// laid out; a direct scrollTo could be clamped to the old height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == _DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams get their details from MetadataFetchTask unless the url equals
				// lastErrorHtml; then the dialog opens at once with TrackInfo2.none(), which shows
				// only the item's title.
				if (item.metadataSource.isLive())
				{
					if (isDifferentFromLastHtml(item.url))
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio253550_TrackInfoResultListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, TrackInfo2.none());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					Audio253550_TrackInfoMetadataCallback completedListener = new Audio253550_TrackInfoMetadataCallback(this, item);
					// Assets are opened from the playlist folder when it is set, as folder + "/" +
					// url, and from the url alone when it is empty. A file that cannot be opened
					// clears the fetch state and posts the info runnable for the item.
					if (item.isAsset())
					{
						// Asset
						MetadataTask metadataTask = new MetadataTask(completedListener);
						trackInfoTask = metadataTask;
						try
						{
							String trackURI = item.url;
							String trackFolder = playlist != null ? playlist.folder : null;
							String path;
							if ((trackFolder != null) && ! "".equals(trackFolder))
							{
								path = trackFolder + "/" + trackURI;
							}
							else
							{
								path = trackURI;
							}
							metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio253550_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// URL
						FileInfoTask fileInfoTask = new FileInfoTask(completedListener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.url});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Audio253550_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved modes. Any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleParentItem != null)
		{
			SubMenu shuffleMenu = shuffleParentItem.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem shuffleItem = null;
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				switch (shuffleMode)
				{
					case SEQUENTIAL:
						shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
						break;
					default:
						shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
		if (repeatParentItem != null)
		{
			SubMenu repeatMenu = repeatParentItem.getSubMenu();
			if (repeatMenu != null)
			{
				MenuItem repeatItem = null;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handles the result of the storage permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the MENU_ITEM_SET_* constant from setAsSound, and the track comes
		// from pendingItemIndex. A cancelled request gives empty arrays and starts nothing.
		switch (requestCode)
		{
			case MENU_ITEM_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_ITEM_SET_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_ITEM_SET_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending values are cleared after every result, granted or not, including codes
		// handled by the superclass.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return: an expanded but unsaved state expands
		// again, and a saved state reloads the file with a one-day limit.
		if (playlistExpandable)
		{
			AdManager.showInterstitial();
			PlaylistStatus status = Audio253550_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags the hand-over of a non-configuration instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads. The scroll offset is taken from the live dialog view
	 * only while the info dialog is open; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

	/**
	 * Binds the service unless a bind is already done or pending, and registers the three
	 * receivers once each; onStop undoes all of this. The START action and player type 0 go along
	 * with the bind intent.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev698257.app729053.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for state changes
		if (null == audioStateReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev698257.app729053.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null)
			{
				registerReceiver( audioStateReceiver, filter );
			}
		}

		// Register receiver for ringtone set status
		if (null == ringtoneReceiver)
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

		// Register receiver for playlist state changes
		if (null == playlistReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the seek bar up to date with a service that is already connected; a new bind does
		// the same through onServiceConnected.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && !Audio253550_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Unbinding resets bindRequested so onStart binds again next time. A pending bind is
		// unbound too.
		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind still pending, and resetting both flags lets the next
			// onStart bind again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioStateReceiver != null)
		{
			unregisterReceiver( audioStateReceiver );
			audioStateReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Dropped views are found again on the next use, and the spinner is removed since the menu
		// may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A foundColor of -1 means no swatch colour was found, so the controls keep their background;
	 * the backup colour still goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int foundColor, int backupColor)
	{
		if (foundColor != -1)
		{
			toolbarColor = foundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(backupColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!"com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.mivorio.dev698257.app729053.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Worked out before the playlist is replaced, because it compares the service with
				// the old playlist: true when the service has none or holds the same one.
				boolean refresh = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode serviceMode = getSavedRepeatMode();
				Playlist.ShuffleMode uiMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio253550_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The saved modes override whatever the file held, and the result is saved
					// back, so the file keeps the modes in use.
					playlist.repeatMode = serviceMode;
					playlist.shuffleMode = uiMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateModeIndicators();
					savePlaylist();
					// Only a service that was idle or on the same playlist is given the loaded
					// one; syncServicePlaylist above has already handed it over when it matched.
					if (refresh)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((null != audioService) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				// Same steps as a load, without saving again, since the expansion was asked to
				// save when done; the spinner stops in every case.
				boolean refresh = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode serviceMode = getSavedRepeatMode();
				Playlist.ShuffleMode uiMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio253550_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = serviceMode;
					playlist.shuffleMode = uiMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateModeIndicators();
					if (refresh)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String status = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status string must be a PlaylistStatus name; only ERROR_EXPANDING is
					// acted on.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, but only while the service plays this
	 * screen's playlist; broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(intentAction))
				{
					String state = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
					intent.getIntExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
					// Preparing shows the new title and the pause button with the time at 0:00.
					// Stopped resets the bar and clears the title unless it shows no_track.
					// Playing restarts polling through updateSeekBar. Paused starts the blink.
					// Every state ends with a list redraw.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopTitleBlink();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTitleBlink();
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTitleBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startTitleBlink();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(intentAction))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty text is blanked while the service
					// is stopped and the title is not no_track, so a stopped player shows no stale
					// title.
					if ((nowPlaying != null) && (nowPlaying.length() != 0))
					{
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(intentAction)
						&& "com.mivorio.dev698257.app729053.broadcast.ERROR".equals(intentAction))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and the stored files
	final class CacheStatusTask
		extends AsyncTask<Integer, Boolean, Boolean>
	{
		/**
		 * Activity whose playlist, services and list this task reads and updates.
		 */
		Audio253550     activity;

		/**
		 * Walks the playlist and fixes cache entries, checking isCancelled before each item.
		 * Expired entries are marked false unless cleanup is on and their file still exists. With
		 * autodownload on, queued items are downloaded. Entries marked playing or streaming are
		 * set to stopped unless they are the service's current track. The current track is marked
		 * streaming, playing or paused to match the service. Returns true when any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			boolean updated;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean storageEnabled = CacheSettings.isCleanupEnabled();
				boolean autoDownloadEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null)
				{
					boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() takes the place of the
					// current item, and isPlayingCurrentPlaylist keeps any track from being marked
					// as current.
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = activity.playlist.size();
					updated = false;
					for (int i = 0; (i < max) && ! isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isChosenItem = item.isSameTrack(currentItem);
							if ( activity.cacheService.contains(uri) )
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.expired && !(storageEnabled && activity.isCachedFileAvailable(uri)))
								{
									activity.cacheService.putBoolean(uri, false);
									updated = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								if (autoDownloadEnabled && (state == CacheItem.CacheItemState.QUEUED))
								{
									if (item.isDownloadable() && ! item.metadataSource.isLive())
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING))
										&& (! isPlayingCurrentPlaylist || ! isChosenItem))
								{
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.STOPPED);
									updated = true;
								}
							}
							if (isPlayingCurrentPlaylist && isChosenItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.putItem(uri, CacheItem.CacheItemState.STREAMING);
										updated = true;
									}
									else
									{
										activity.cacheService.putItem(uri, CacheItem.CacheItemState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the expiry pass runs, since there is no current track
					// to compare with.
					int max = activity.playlist.size();
					updated = false;
					for (int i = 0; (i < max) && ! isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if ( activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).expired
									&& !(storageEnabled && activity.isCachedFileAvailable(uri)) )
							{
								activity.cacheService.putBoolean(uri, false);
								updated = true;
							}
						}
					}
				}
			}
			else
			{
				updated = false;
			}
			return updated;
		}

		@Override
		protected void onCancelled()
		{
			// Do nothing
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected void onPostExecute(Boolean updated)
		{
			if (! isCancelled() && updated && (activity.trackList != null))
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
