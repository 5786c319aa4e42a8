/*
 * Shows a playlist of audio tracks and drives a bound audio player service and a bound cache
 * service from it, through direct calls and start intents. The playlist is built from resource
 * arrays, either directly in onCreate or by a playlist manager service that loads, expands and
 * saves it and reports back through broadcasts. Broadcast receivers registered in onStart feed
 * player state, position and titles into the seek bar, time labels, title and play/pause buttons,
 * and unregister in onStop along with the service binding. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local playlist and the service's playlist. A context
 * menu on each row offers track info dialogs filled by background tasks, sharing, downloads, and
 * setting the track as ringtone, notification or alarm sound after a chain of permission checks.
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

import com.mivorio.dev698257.app729053.Playlist.PlaylistExpander;
import com.mivorio.dev698257.app729053.Playlist.RepeatMode;
import com.mivorio.dev698257.app729053.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the item click listener and
 * context menu creator for PlaylistAdapter rows, which is why refreshList passes this activity to
 * the adapter three times.
 */
public class Audio268365 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Playlist id given to every playlist this activity builds, both in expandPlaylist and in the
	 * non-expandable branch of onCreate.
	 */
	private static final String PLAYLIST_KEY = "Audio268365/playlist_729053_698257_268365";
	/**
	 * One file name is sent with the LOAD, EXPAND and SAVE intents, so all three manager actions
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio268365_playlist.json";
	private static boolean sEnabled = true;
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog; GET_INFO_DIALOG is the progress
	 * dialog shown while metadata is fetched and TRACK_INFO_DIALOG shows the result.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GET_INFO_DIALOG = 3;
	/**
	 * Request codes for the storage permission request; ensureStoragePermission maps each one to a
	 * RingtoneManager type, and onRequestPermissionsResult switches on the same values.
	 */
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_PERMISSIONS = 3;
	/**
	 * Preferences file holding the shuffle and repeat mode names; list position, player state and
	 * current track go to getPreferences instead.
	 */
	private static final String PODCAST_PREFERENCES_NAME = "com.mivorio.dev698257.app729053.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	int appNameRes = -1;
	private static MivorioActivity.ParentReachability
			parentChecker = new MivorioActivity.ParentReachability();
	/**
	 * Colour held by primaryColor and accentColor until applyThemeColors, called at the end of
	 * onCreate, resolves real values.
	 */
	private static final int UNSET_COLOR = 0xdfffffff;
	/**
	 * Request code for the system write-settings screen; kept apart from the values 1 to 3 so
	 * onActivityResult can tell it from the permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Both pending fields remember a ringtone-style request across permission round trips, with -1
	 * meaning nothing is pending; pendingSoundType receives the list position chosen in the
	 * context menu, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	private static final String SAVED_LIST_INDEX = "listIndex";
	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = UNSET_COLOR;
	private int accentColor = UNSET_COLOR;
	private int swatchColor;
	private String statusText;
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt uses
	 * it to decide whether it must bind.
	 */
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each of these flags gates one context-menu entry in onCreateContextMenu and its handling in
	 * onContextItemSelected; shareMenuEnabled instead controls the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;
	private static final String ACTIVITY_TYPE = "Audio";
	private static final String CACHE_FILENAME = "Audio268365_cache.dat";
	/**
	 * Set when cacheConnection connects; context-menu downloads fall back to start intents while
	 * it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Cancelled and dropped in onStop so a running pass does not outlive the visible activity.
	 */
	private CacheCheckTask cacheCheckTask;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the dialog
	 * work in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	volatile String lastBadHtml;
	/**
	 * Each tick applies the current blinkVisible value and then flips it, so the current time
	 * label alternates visible and invisible while playback is paused; the Preparing, Stopped and
	 * Playing states stop it and force the label visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	private ItemCache cacheSession;
	/**
	 * View inflated for the track info dialog in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog's content so onPrepareDialog can refill it and
	 * onSaveInstanceState can carry it across recreation; trackInfoScrollY is the description
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it must be set before showDialog(GET_INFO_DIALOG) because
	 * onPrepareDialog reads it to pick a fetch task.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataSource trackInfoTask;
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * True when the track resource arrays describe a playlist that needs the manager service to
	 * expand it; it decides between loadPlaylist and a direct build in onCreate and gates saving
	 * in onStop.
	 */
	private boolean playlistExpandable;
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * When true, whichever runs first of onServiceConnected or refreshList starts track 0 and
	 * clears the flag; onCreate sets it false.
	 */
	private boolean pendingScrollToStart;
	private boolean retainingConfig;
	/**
	 * Marks a bind that is requested but not yet connected, so onStart does not bind twice and
	 * onStop unbinds even before the connection arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * Binding callbacks for the audio player service; on connect it reconciles the service's
	 * playlist with the local one.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder serviceBinder) {
			// The binder is a ServiceBinder whose reference yields the service instance.
			audioService = (AudioService)((ServiceBinder)serviceBinder).reference.get();
			serviceBound = true;
			updateSeekBar();

			// A player paused on this playlist is shown by blinking the current time.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isServicePlayingThisPlaylist()) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// If the service already holds a non-empty playlist that isSameAs the local one, the
			// local field and the adapter switch to the service's object so both see the same
			// current index and state; a different service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// No playlist in service - set it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A start requested before the service was connected is carried out here.
				if (pendingScrollToStart) {
					playTrackAt(0);
					pendingScrollToStart = false;
				}
			}
			// Indicators are redrawn from the saved preferences rather than from the service's
			// modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * Binding callbacks for the cache service; on connect the service is switched to this
	 * activity's cache file before any download or state call is made through it.
	 */
	private final ServiceConnection cacheConnection =
			new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder serviceBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).reference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	boolean showingTrackInfo;
	/**
	 * Toolbar refresh item, kept only while needRefreshAction is true; null means the options menu
	 * has not been built yet or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu starts the
	 * spinner later; it is also saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Updates the seek bar and current time once, then reschedules itself one second later only
	 * while the service is playing, so the loop ends by itself on pause or stop; updateSeekBar
	 * restarts it.
	 */
	private final Runnable progressUpdater =
			new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000l);
					}
				}
			}
		}
	};

	/**
	 * Builds the text shared for an item: title, then artist, album and year in brackets, then the
	 * URL if the item shows it, all wrapped in the listening_to string. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)" before wrapping. An item with no
	 * title gives just its URL, and an empty result is returned unwrapped so callers can
	 * substitute the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			nowPlayingText = item.title;
			// With no title the URL is used alone, and an item with neither gives an empty text.
			if (nowPlayingText != null
					&& nowPlayingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracket is added only if at least one of the three fields is non-empty, and
				// commas appear only between fields that are present.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";

					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// The URL goes after the bracketed part, separated by one space.
				if (item.showsUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				} else {
					nowPlayingText = "";
				}
			}
		}
		if (nowPlayingText.length() > 0) {
			nowPlayingText =
					getString(R.string.listening_to, nowPlayingText);
		}
		return nowPlayingText;
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two result actions of the ringtone
	 * service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Turns player service broadcasts into UI updates; every broadcast is ignored unless the
	 * service is currently on this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlayingThisPlaylist()) {
				if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(action)) {
					String savedState = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
					intent.getIntExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
					// The state extra is an AudioService.PlaybackState name turned back into the
					// enum with valueOf.
					switch (AudioService.PlaybackState.valueOf(savedState)) {
						// A new track is starting: the title is refreshed, the pause button shown,
						// blinking stopped and the position reset to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null) {
								if (currentTimeView != null) {
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// The seek bar is looked up again because onStop clears the field, and the
						// title is blanked unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								if (currentTimeView != null) {
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// updateSeekBar reads the new duration and position and restarts the
						// once-a-second progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (progressBlinker != null) {
								if (currentTimeView != null) {
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused playback is shown by blinking the current time instead of hiding
						// the controls.
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;

						default:
							break;
					}
					// Every state change redraws all rows so the per-row state follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position =
								intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text =
							intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");

					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev698257.app729053.broadcast.ERROR".equals(action)) {
					String message =
							intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
	 * is handed to the player service, a missing saved playlist triggers expansion, and an
	 * expansion error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if ("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// noAudioPlaylist ends true only when the service exists and either has no
				// playlist or has one that isSameAs the current local one; with no service it is
				// false, so the later service call is skipped.
				boolean noAudioPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					noAudioPlaylist = false;
				}
				// Modes are read from preferences before the list is replaced so the new playlist
				// carries the user's saved choices rather than the manager's.
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist =
						Audio268365_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The local field is replaced first, so syncServicePlaylist compares the
					// service's playlist against the new list.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The freshly loaded list is written back through the manager with the saved
					// modes applied.
					savePlaylist();
					if (noAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null &&
							isServicePlayingThisPlaylist()) {
						if (audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean noAudioPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					noAudioPlaylist = false;
				}
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio268365_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (noAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops on every expanded broadcast, even when the manager has no
				// playlist to return.
				hideRefreshAction();
			} else if ("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING needs action,
				// stopping the spinner that expandPlaylist started.
				status = intent
						.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, carrying over
	 * the track the service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers in this file assign newPlaylist to the playlist field before calling, so the
		// isEqualTo check compares the service's old list with the new one; when they are not
		// equal the current index is carried over only if the old list isSameAs the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist oldAudioPlaylist =
					audioService.getPlaylist();
			if (oldAudioPlaylist != null) {
				Playlist.resetRandom();
				if (!oldAudioPlaylist.isEqualTo(playlist)) {
					// A service on a different playlist keeps it unchanged; nothing is handed
					// over.
					if (!oldAudioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old list's current index is kept if its item there is the service's
					// current item; otherwise the service's current item is searched in the new
					// list, first as an item and then by URL, giving -1 when it is absent or there
					// is no current item.
					int pos = oldAudioPlaylist.getCurrentIndex();
					if (pos == -1 ||
							!AudioItem.isSameTrack(oldAudioPlaylist.getItem(pos),
									audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem =
								audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							pos =
									newPlaylist.indexOf(
											serviceCurrentItem);
							if (pos == -1) {
								pos =
										newPlaylist.indexOf(serviceCurrentItem.url);
							}
						} else {
							pos = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index as it
					// is.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The player state is copied so savePlaybackState later stores the service's real
				// state for this list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, when the lists are equal, or after the
			// index was carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Starts a manager EXPAND request that rebuilds the playlist from the four track resource
	 * arrays and saves it afterwards; the result arrives later as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent startIntent =
				new Intent(
						"com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.EXPAND", null,
						getApplicationContext(),
						Audio268365_PlaylistManager.class);

		PlaylistExpander playlistExpander =
				new PlaylistExpander(this);
		String playlistKey = PLAYLIST_KEY;

		playlistExpander.playlistId = playlistKey;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.ownerClass = this.getClass().getName();
		// An empty playlist built with the saved modes and this class as owner is placed in the
		// manager's static slot before the intent is sent; the receiver later reads the result
		// back through getCurrentPlaylist.
		Audio268365_PlaylistManager.setCurrentPlaylist(
				playlistExpander.build());
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio268365_track_files);
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio268365_track_titles);
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio268365_track_descriptions);
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio268365_track_types);
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(startIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the first row saved by savePlaybackState, defaulting to row 0.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio268365));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref =
					getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int firstVisibleIndex = pref.getInt(SAVED_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleIndex);
				}
			}

			if (pendingScrollToStart && playlist != null && audioService != null) {
				boolean sameAsService =
						playlist.isSameAs(audioService.getPlaylist());
				// A pending start plays track 0 only if the service is stopped, or paused on a
				// different playlist; a service paused on this playlist is left alone, and the
				// flag is cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
				pendingScrollToStart = false;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(
						audioItem.title);
				// The track info entry (group 6) is offered only when the row has an item.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, checked through hasPhone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A device with no TelephonyManager counts as having a phone; otherwise any phone type other
	 * than PHONE_TYPE_NONE does.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the spinning refresh view if the menu item exists; if the options menu has not been
	 * built yet the request is kept in startProgressWhenReady and honoured in onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			handler.post(new AnimationStarter(android.support.v4.view.MenuItemCompat.getActionView(refreshMenuItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag so a later menu build does not start the spinner again.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleSubmenu != null) {
			SubMenu submenu = shuffleSubmenu.getSubMenu();
			if (submenu != null) {
				MenuItem submenuItem = submenu.findItem(
						getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);

		if (repeatSubmenu != null) {
			SubMenu submenu = repeatSubmenu.getSubMenu();
			if (submenu != null) {
				MenuItem submenuItem = null;
				switch (getSavedRepeatMode()) {
					case OFF:
						submenuItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						submenuItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						submenuItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						submenuItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding so refreshList can restore it when
				// the new playlist arrives.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			// Share text is taken first from the service's current track and its URL, then from
			// the local playlist's current item, and falls back to the app name when both give
			// nothing.
			case R.id.share:
				String text;

				text = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					text = audioService.getTrackTitle();
					// The no_track placeholder is never shared as if it were a title.
					if (text == null ||
							text.length() <= 0 ||
							text.equals(getString(R.string.no_track))) {
						text = "";
					} else {
						text = getString(R.string.listening_to, text);
					}
					AudioItem audioItem =
							audioService.getCurrentItem();
					if (audioItem != null &&
							audioItem.showsUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = playlist.urlAtCurrent();
						text = buildNowPlayingText(audioItem);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(
									audioService.getStopAction(),
									null,
									this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				result = false;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean menuItemHandled = true;

		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {

				// Setting a sound first needs write-settings permission, then storage permission,
				// and only then calls setSoundFromItem; the row position rides along as the second
				// argument.
				case 1:         // Set ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_RINGTONE_PERMISSIONS, menuItemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS,
									menuItemIndex);
						}
					}
					break;

				case 2:         // Set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSIONS,
									menuItemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS,
									menuItemIndex);
						}
					}
					break;

				case 3:         // Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_ALARM_PERMISSIONS, menuItemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS,
									menuItemIndex);
						}
					}
					break;

				case 4:         // Share
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem item1 =
									playlist.getItem(menuItemIndex);
							if (item1 != null) {
								String text = buildNowPlayingText(item1);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// pendingTrackItem must be set before showDialog, since onPrepareDialog reads it
				// to start the fetch.
				case 6:         // Show track info
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							audioItem.metadataSource.isLive();
							pendingTrackItem = audioItem;
							showDialog(GET_INFO_DIALOG);
						}
					}
					break;

				// Downloads are refused for live streams and non-downloadable items; the bound
				// cache service is used directly, otherwise a DOWNLOAD intent starts it with
				// autoplay on.
				case 11:        // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.metadataSource.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent i = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI",
										audioItem.url);
								i.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY",
										true);
								startService(i);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as the previous case but with autoplay off, so the file only lands in the
				// cache.
				case 12:        // Download in background
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.metadataSource.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								Intent i = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI",
										audioItem.url);
								i.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY",
										false);
								startService(i);
							}
						}
					}
					break;

				case 13:        // Cancel downloading
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14:        // Play
					playTrackAt(menuItemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:        // Play
					playTrackAt(menuItemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:        // Pause
					// Pause and stop apply only to the row that is current in the service's own
					// playlist; other rows are ignored.
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent i =
								new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
						startService(i);
					}
					break;

				case 17:        // Stop
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent i =
								new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
						startService(i);
					}
					break;

				case 18:        // Go to start of track
					// If the row is the current track the player seeks to 0 and the cache stores 0
					// for its URL; for any other row only the stored value is reset, which needs
					// the cache service; rows redraw only when something changed.
					if (audioService != null &&
							playlist != null) {
						boolean rewound;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.urlAt(menuItemIndex), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.urlAt(menuItemIndex), 0);
							rewound = true;
						} else {
							rewound = false;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes through the bound cache service, or with a DELETE intent when it is not
				// connected.
				case 19:        // Delete downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(audioItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					menuItemHandled = super.onContextItemSelected(item);
					break;
			}
		} else {
			menuItemHandled = super.onContextItemSelected(item);
		}
		return menuItemHandled;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent startIntent =
							new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent =
							new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingThisPlaylist()) {
					Intent prevIntent =
							new Intent(audioService.getPrevAction(), null,
									this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingThisPlaylist()) {
					Intent nextIntent =
							new Intent(audioService.getNextAction(), null,
									this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(
								Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes and shows a toast naming the
				// new one.
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getSavedRepeatMode();
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case GET_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_INFO_DIALOG);
						}
					}
				});
				break;

			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case GET_INFO_DIALOG:
				if (pendingTrackItem != null) {
					final AudioItem pending = pendingTrackItem;

					if (pending.metadataSource.isLive()) {
						// A live URL equal to lastBadHtml is not fetched again and is shown with
						// TrackInfo2.none().
						if (isNewBadHtml(pending.url)) {
							pendingTrackItem = pending;
							Audio268365_TrackInfoResultListener callback = new Audio268365_TrackInfoResultListener(this, pending);

							MetadataFetchTask fetchTask =
									new MetadataFetchTask(callback);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{pending.url});
						} else {
							showTrackInfo(pending, TrackInfo2.none());
						}
					} else {
						pendingTrackItem = pending;
						Audio268365_TrackInfoMetadataCallback callback =
								new Audio268365_TrackInfoMetadataCallback(this, pending);
						boolean isLocalAsset = pending.isAsset();
						if (isLocalAsset) {
							MetadataTask metadataTask =
									new MetadataTask(
											callback);
							trackInfoTask = metadataTask;
							try {
								String url = pending.url;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path; folder
								// "audio" and url "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								metadataTask.execute(
										new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio268365_ShowTrackInfoRunnable(this, pending));
								}
							}
						} else {
							FileInfoTask fileInfoTask = new FileInfoTask(callback);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{pending.url});
						}
					}
				} else {
					// With no pending item the error runnable is posted instead of starting any
					// task.
					if (handler != null) {
						handler.post(new Audio268365_TrackInfoErrorRunnable(this));
					}
				}
				break;

			case TRACK_INFO_DIALOG:
				// For TRACK_INFO_DIALOG each optional section shows its heading, rule and text
				// only when its field is non-empty and is removed from layout with GONE otherwise;
				// the title falls back to track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistHr = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistHr != null) {
								artistHr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistHr != null) {
								artistHr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumHr = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumHr != null) {
								albumHr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumHr != null) {
								albumHr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearHr = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearHr != null) {
								yearHr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearHr != null) {
								yearHr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastHr != null) {
								shoutcastHr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastHr != null) {
								shoutcastHr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionHr = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						String description = trackInfoDescription;
						if (description != null && description.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionHr != null) {
								descriptionHr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(description);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Scrolling is posted so it runs after the dialog is laid out,
									// restoring the offset saved in onSaveInstanceState.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionHr != null) {
								descriptionHr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Clears the pending fetch state at once, then on the handler's thread removes the progress
	 * dialog, fills the trackInfo fields and shows the info dialog; TRACK_INFO_DIALOG content is
	 * built later by onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_INFO_DIALOG);

					// TrackInfo2.none() is compared by identity and means no stream metadata,
					// leaving an empty station section.
					if (trackInfo != null && trackInfo != TrackInfo2.none()) {
						String lineFeed = System.getProperty("line.separator");
						// A non-empty stream name goes under the title after a blank line: title
						// "Radio" and name "Jazz FM" give "Radio", an empty line, then "Jazz FM".
						if (trackInfo.getName().length() > 0) {
							trackInfoTitle = item.title + lineFeed + lineFeed + trackInfo.getName();
						} else {
							trackInfoTitle = item.title;
						}
						// The station section is one multi-line text of online status, current and
						// unique listeners, peak, maximum and bitrate, each line built from its
						// own string resource.
						trackInfoShoutcast =
								(trackInfo.online != 0 ?
										getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ lineFeed +
										getString(R.string.metadata_current_listeners,
												trackInfo.currentListeners, trackInfo.uniqueListeners) +
										lineFeed +
										getString(R.string.metadata_peak_listeners,
												trackInfo.peakListeners) +
										lineFeed +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
										lineFeed +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Only title, station text and description come from this path; artist, album
					// and year are always blank here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Selects the row locally, then, if the adapter has an item there and the service is known,
	 * hands the playlist to the service and sends a play intent for that index; if not yet bound
	 * it binds with the same intent.
	 */
	private void playTrackAt(int newTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(newTrackIndex);
		}

		// recyclerView is assigned in onCreate, so this must not run before it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(newTrackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent =
					new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX",
					newTrackIndex);
			startService(startIntent);
			// Clearing the title view makes the next updateSeekBar look it up again and copy the
			// service's track title into it.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Both time label setters look their view up lazily, since onStop and the receivers can run
	 * when the field is still null.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state name and current index; commit writes synchronously so the values are there
	 * when refreshList reads them.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor prefsEditor = pref.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(SAVED_LIST_INDEX, firstVisibleIndex);
					if (playlist != null) {
						String state = playlist.playerState.name();
						prefsEditor.putString(PLAYER_STATE_KEY, state);

						int currentTrack = playlist.getCurrentIndex();
						prefsEditor.putInt(CURRENT_TRACK_KEY, currentTrack);
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Sequential mode shows the shuffle icon in the accent colour, shuffle mode tints the existing
	 * icon with the primary colour; unknown modes are drawn like sequential.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicatorButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon, told apart
	 * by accent versus primary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			switch (mode) {
				case OFF:
					indicatorImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then saves its name;
	 * a null or empty toast text, as used by the options menu, shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences pref =
				getSharedPreferences(PODCAST_PREFERENCES_NAME,
						MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor prefsEditor = pref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads the saved name, defaulting to OFF; RepeatMode.valueOf throws for a name that is not a
	 * constant. The fallback to playlist, service and OFF is reached only when
	 * getSharedPreferences returns null.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences pref =
				getSharedPreferences(PODCAST_PREFERENCES_NAME,
						MODE_PRIVATE);

		if (pref != null) {
			String s = pref.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(s);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist; the service's playlist gets the mode too
	 * but is reshuffled only when it does not match the local playlist or there is no local
	 * playlist.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean needsShuffle = false;
				if (playlist != null) {
					needsShuffle = !currentPlaylist.matches(playlist);
				} else {
					needsShuffle = true;
				}
				if (needsShuffle) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences pref =
				getSharedPreferences(PODCAST_PREFERENCES_NAME,
						MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor prefsEditor = pref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * True only with a service, a local playlist and a service playlist that isSameAs it; most UI
	 * updates and service commands depend on this.
	 */
	private boolean isServicePlayingThisPlaylist() {
		boolean playingThisPlaylist =
				audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist());
		return playingThisPlaylist;
	}

	/**
	 * The cache service maps a URL to a file path string, and the check is whether that file
	 * exists now.
	 */
	private boolean isCachedFileOnDisk(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getString(url)).exists();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Same lookup as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences pref =
				getSharedPreferences(PODCAST_PREFERENCES_NAME,
						MODE_PRIVATE);

		if (pref != null) {
			String s =
					pref.getString(PLAYLIST_MODE_KEY,
							ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(s);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Write-settings permission exists only from Android 6.0 (API 23); on older versions this is
	 * always true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Gives "audio_event" from ACTIVITY_TYPE "Audio".
	 */
	private static String getAnalyticsEventName() {
		return ACTIVITY_TYPE.toLowerCase() +
				"_event";
	}

	/**
	 * Needs mounted external storage, a playlist and an item at the given position; live streams
	 * are refused, and a ringtone additionally needs a phone. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type, and reports through the
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setSoundFromItem(int itemIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.metadataSource.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						startIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						startIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(startIntent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;

		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * One Toast is kept and reused, so a new message replaces the text of the previous one.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int contentColor) {
		// A swatch of -1 leaves the control bar colour as it is, but the theme colours are still
		// applied from contentColor.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout layout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(contentColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The write-settings screen reports through canWriteSettings rather than resultCode; when
		// granted, the remembered request continues with the storage step, otherwise it is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					ensureStoragePermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and cancel or dismissal forgets the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeIntent.setData(
										Uri.parse("package:com.mivorio.dev698257.app729053"));
								startActivityForResult(writeIntent,
										REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * If storage permission is missing, either a rationale dialog leads to the runtime request or
	 * the request is made directly; the result arrives in onRequestPermissionsResult. If it is
	 * already granted the sound is set now and the pending fields reset.
	 */
	private void ensureStoragePermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio268365.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The second argument is the row position from the context menu and becomes
			// setSoundFromItem's item index.
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSIONS:
					setSoundFromItem(soundType, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_PERMISSIONS:
					setSoundFromItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_PERMISSIONS:
					setSoundFromItem(soundType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSIONS:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSIONS:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case REQUEST_ALARM_PERMISSIONS:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value; dismissal by back
	 * or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesNoListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read on every start, while the bind intent always carries type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens only if neither bound nor already requested; onStop resets both flags so
		// the next start binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent =
					new Intent("com.mivorio.dev698257.app729053.audio.action.START", null, this,
							AudioService.class);
			bindIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and set back to null in onStop,
		// keeping registration and unregistration paired.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with the service when it is already bound; otherwise
		// onServiceConnected does this once the bind completes.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is brought up to date on return: an EXPANDED status expands
		// again, and a SAVED status reloads with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000
		// ms, one day.
		if (playlistExpandable) {
			AdManager.showInterstitial();
			PlaylistStatus status = Audio268365_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000l);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Looks the seek bar up on every call; it is enabled only while the service is on this
	 * playlist, and then takes its maximum and position from the service, starts the progress loop
	 * if playing and seeks the service when the user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop, which stops itself once playback is
					// no longer running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000l);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player, so progress set by code does not feed
						// back into the service.
						if (fromUser && audioService != null) {
							if (isServicePlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is stored there before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.SAVE", null,
				this, Audio268365_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio268365_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme attribute, left unchanged if that
	 * attribute resolves to 0; the accent is that primary blended with the theme, or the primary
	 * itself when no theme resolves. Every control and label is then tinted, primary for buttons
	 * and text, accent for the two indicators.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarStyleRes =
					ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarStyleRes != 0) {
				primaryColor = ThemeUtils.primaryColor(
						ThemeUtils.themeFor(this, toolbarStyleRes));
			}
		} else {
			primaryColor = toolbarColor;
		}

		accentColor = primaryColor;
		int styleRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (styleRes != 0) {
			accentColor = ThemeUtils.blendColor(
					ThemeUtils.themeFor(this, styleRes), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorImage =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {
			indicatorImage.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		indicatorImage =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			indicatorImage.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service is on this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = false;

		visible = isPlaying && isServicePlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saving on every pause keeps the list position and player state current for refreshList and
	 * the next launch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and only if the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Audio268365_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// bindRequested is reset with the binding so onStart binds again. A pending bind is
		// unbound too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so the next start and receiver calls look them up again, and
		// any running spinner is stopped.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * statusText keeps the text shown so it can be saved in the instance state and compared by the
	 * Stopped handling against no_track.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops any metadata task and the blinker and drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingConfig is set here for a configuration change and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item being fetched is saved so onCreate can see that a fetch was under way and load
		// the playlist with a maximum age of 0.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is taken only while the info dialog is showing; otherwise the earlier
		// trackInfoScrollY value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio268365_activity_title);

		final ViewStub controlStub = ((ViewStub) findViewById(R.id.music_controls));
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root's own id in place.
			controlStub.setInflatedId(-1);
			View musicControls = controlStub.inflate();
			if (musicControls == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		indicatorButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		// The recycler must exist in the layout, since it is used without a null check here and in
		// playTrackAt.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = R.string.app_name;
		}

		boolean startedInfoTask = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingTrackItem =
					(AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				startedInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		pendingScrollToStart = false;
		// When the manager is idle the playlist's source is decided now; when it is already
		// loading or expanding, its later broadcast delivers the playlist.
		if (!Audio268365_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio268365_track_types,
							R.array.Audio268365_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Saved playlists up to one day old are accepted; the maximum age drops to 0 while
				// a track-info dialog is showing or was being fetched.
				long maxAge = 24 * 60 * 60 * 1000l;
				if (showingTrackInfo || startedInfoTask) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built right away from the four resource arrays with
				// the saved modes, without the manager service.
				PlaylistExpander playlistExpander =
						new PlaylistExpander(this);
				playlistExpander.playlistId = PLAYLIST_KEY;
				PlaylistExpander resourceExpander = playlistExpander.withTracks(this,
						R.array.Audio268365_track_files, R.array.Audio268365_track_titles,
						R.array.Audio268365_track_descriptions, R.array.Audio268365_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClass = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start with the manager busy only the expandable flag is worked out; a
			// running expansion shows the spinner at once.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio268365_track_types,
								R.array.Audio268365_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio268365_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Asks the manager for the saved playlist with a maximum age; the result arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent startIntent =
				new Intent(
						"com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.LOAD", null,
						this, Audio268365_PlaylistManager.class);

		String filename = PLAYLIST_FILENAME;
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
		startIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(startIntent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio268365_activity_title);
	}

	/**
	 * Brings the cache states of the playlist's items in line with the
	 * files on disk and the player's current state.
	 */
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads it without a null check.
		 */
		Audio268365 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist AudioItem.empty() is compared against, and
					// isCurrent is acted on only together with isServicePlaylist.
					AudioItem currentItem = isServicePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Each loop also checks isCancelled so cancellation in onStop ends the pass
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// An expired entry is reset unless cleanup is enabled and its
								// cached file still exists on disk.
								if (cacheItem.expired
										&& !(cacheEnabled && activity.isCachedFileOnDisk(url))) {
									activity.audioCacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// Queued entries are downloaded only when auto download is on,
								// never for live streams or non-downloadable items.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.metadataSource.isLive()) {
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING)
										&& (!isServicePlaylist || !isCurrent)) {
									activity.audioCacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused; a stopped player leaves the entry unchanged.
							if (isServicePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).expired
									&& !(cacheEnabled && activity.isCachedFileOnDisk(url))) {
								activity.audioCacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled pass that changed at least one entry.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
