/*
 * Activity that lists an audio playlist in a RecyclerView, controls playback through a bound
 * AudioService, and handles downloads through AudioCacheService when that service is connected.
 * onCreate either asks the playlist manager service to load a saved playlist, or builds one
 * directly from string-array resources. The manager replies by broadcast, and
 * PlaylistManagerReceiver installs the result, syncs it with the service's playlist and refreshes
 * the list. onStart binds the player and registers three receivers, and onStop undoes both, so
 * service-driven UI updates arrive only while the activity is started. Shuffle and repeat modes
 * are stored in a shared preferences file and copied into both the local playlist and the
 * service's playlist. The per-track context menu sets ringtones through a chain of write-settings
 * and storage permission steps, shares, fetches track info behind a progress dialog, and drives
 * the cache.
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
import java.util.HashMap;

public class Audio253556 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
		
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState,
	 * restored in onCreate, reapplied in onPrepareDialog by a posted scrollTo, and reset to 0
	 * whenever showTrackInfo fills in a new track.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text for the five sections of the track-info dialog; onPrepareDialog hides any section whose
	 * text is null or empty. showTrackInfo fills them, and they survive recreation through the
	 * saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to start the task. It is cleared by showTrackInfo, by a
	 * failed asset open, by the progress dialog's cancel listener and in onDestroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task; it is cancelled in onDestroy or when the user cancels the progress
	 * dialog, and showTrackInfo clears it.
	 */
	MetadataSource trackInfoTask;
		
	/**
	 * A live item whose url equals this value skips the network fetch and goes straight to
	 * showTrackInfo with no data (see isNewHtml). It is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources. It is decided in onCreate and gates the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or a new service connection starts track 0 and then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private static boolean firstRunFlag = true;
		
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Static, so one reachability checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

	/**
	 * Refresh menu item, captured in onCreateOptionsMenu only when needRefreshAction is set; it is
	 * null while the menu does not exist yet or has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so that
	 * onCreateOptionsMenu can start the spinner once the item exists; it is saved across
	 * recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps its refresh entry; it is set in onCreate for manager-backed
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
	 * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resources. The
	 * built playlist is placed in the manager's static slot before the EXPAND intent is sent. The
	 * intent names the four parallel resource arrays and the JSON file, and asks the manager to
	 * save after expanding. The reply comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
	 * PlaylistManagerReceiver, which hides the spinner that this method starts.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253556_PlaylistManager.class);

		// Give the command to the playlist manager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio253556/playlist_729053_698257_253556";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Saved modes are carried into the new playlist, so an expand keeps the user's shuffle and
		// repeat choice.
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClass = getClass().getName();
		// The current track index is carried over; it is -1 while no playlist has been installed
		// yet.
		expander.currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
		Audio253556_PlaylistManager.setCurrentPlaylist(expander.build());

		expanderIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253556_track_files);
		expanderIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253556_track_titles);
		expanderIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253556_track_descriptions);
		expanderIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253556_track_types);
		expanderIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253556_playlist.json");
		expanderIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);

		// The refresh action shows its spinner while the playlist expands.
		showRefreshAction();
	}

	/**
	 * Attaches the playlist to the list. The first call creates the adapter, and later calls only
	 * swap in the playlist. Scrolling then returns to the row saved by saveListPosition, or to row
	 * 0 when none was saved. Nothing happens at all while recyclerView is null.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {				
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253556));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's private file, separate from the shared
			// "AudioActivity" file that holds the shuffle and repeat modes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 only if the service is stopped, or is paused on a
			// different playlist. If it is paused on this same playlist it is left alone. The flag
			// is cleared in every case, so this runs once.
			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Reads the saved repeat mode, defaulting to OFF when nothing is stored. A stored name that
	 * matches no RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// valueOf never returns null, so this fallback is reached only when no preferences object
		// was returned. It then prefers the local playlist, then the service, then OFF.
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Reads the saved shuffle mode the same way as getSavedRepeatMode, under the key
	 * "PLAYLIST_MODE", defaulting to SEQUENTIAL. The fallback chain below runs only when no
	 * preferences object was returned.
	 */
	Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Remembers the first fully visible row, for refreshList to scroll back to, along with the
	 * player state and current track. It does nothing while layoutManager is null.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example on an empty list;
			// it is stored as 0 so that the later scrollToPosition gets a valid index.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Only TYPE_ALARM,
	 * TYPE_NOTIFICATION and TYPE_RINGTONE are accepted; any other type throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Starts playing the track at a list position. It moves the playlist cursor, hands the
	 * playlist to the service, and sends a play intent carrying the index. The item is read
	 * through the adapter, so recyclerView must already be set, and nothing is sent when there is
	 * no adapter, no item or no service.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", position);	
			startService(playIntent);

			// Clearing the cached title view makes the next updateSeekBar rewrite the title from
			// the service's new track.
			trackTitleView = null;

			// When not yet bound, the binding is requested here and onServiceConnected refreshes
			// the seek bar; bindRequested stops onStart from issuing a second bind.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Called when a list item is clicked
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as an unresolved adapter position, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses,
	 * separated by commas and skipping the empty ones. For a live item the url is appended after a
	 * space. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)". The result is wrapped in the listening_to string, or is empty when nothing is known.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";

		if (item != null) {
			title = item.title;
			// With no title, the url stands in by itself; the artist, album, year and live url are
			// not added in this branch.
			if (title == null || title.length() <= 0) {
				if (item.url != null && item.url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) title += ", " + album;
						if (haveYear) title += ", " + year;
					} else if (haveAlbum) {
						title += album;
						if (haveYear) title += ", " + year;
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				if (item.metadataSource.isLive()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
		}

		// An empty item gives an empty result, for callers to fall back on the app name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu stores the list position as the item id and the action as the group
		// id, so both come back here. Position -1 means the item was not added by that method and
		// is passed to the superclass.
		final int position = item.getItemId();
		boolean result;

		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 set a system sound. When the app may already write system
				// settings, this goes straight to the storage permission step; otherwise the
				// write-settings screen comes first, and onActivityResult continues the chain
				// using the saved pending values.
				case 1:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
						}
					}
					break;
				case 4:
					// Shares the item's listening text as plain text, or shows a toast when the
					// playlist or the item is missing.
					if (canShare) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem selectedTrack = playlist.getItem(position);

							if (selectedTrack != null) {
								String message = getListeningText(selectedTrack);

								// An item with neither title nor address gives an empty text, and
								// the app name is shared instead.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultThemeColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
				// Group 6 stores the track and shows the progress dialog; onPrepareDialog for
				// TASK_DIALOG_ID then starts the fetch that matches the track's source.
				case 6:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null) {
							boolean needInternet = selectedTrack.metadataSource.isLive();

							gettingTrackInfo = selectedTrack;
							showDialog(TASK_DIALOG_ID);
						}
					}
					break;
				// Group 11 downloads with autoplay: through the cache service directly when
				// connected, otherwise by starting AudioCacheService with a DOWNLOAD intent. Live
				// or non-downloadable tracks are skipped.
				case 11:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.metadataSource.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedTrack.url, false, true);
							} else {
								// Give the download command to the service
								Intent downloadIntent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", selectedTrack.url);
								downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Group 12 is the same download as group 11, but without autoplay.
				case 12:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.metadataSource.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedTrack.url, false, false);
							} else {
								// Give the download command to the service
								Intent downloadIntent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", selectedTrack.url);
								downloadIntent.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Group 13 cancels a download only through a connected cache service; unlike the
				// download and delete groups, it has no intent fallback.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							// Cancel downloading for this track
							AudioItem selectedTrack = playlist.getItem(position);

							if (selectedTrack != null) {
								cacheService.cancelDownload(selectedTrack.url);
							}
						}
					}
					break;
				// Groups 14 and 15 both start the track at this position.
				case 14:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only when this row is the current track of the
				// playlist the service is playing; on any other row they do nothing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (playing) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (playing) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Group 18 rewinds a track. If it is the one playing, the service seeks to 0. In
				// either case the cache stores 0 for the url when the cache service is connected.
				// Rows are redrawn only if one of these changes happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean haveChanges = false;
						boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (playing) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							haveChanges = true;
							if (cacheService != null) {
								cacheService.putInt(playlist.urlAt(position), 0);
							}
						} else if (cacheService != null) {
							haveChanges = true;
							cacheService.putInt(playlist.urlAt(position), 0);
						}

						if (haveChanges) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 19 deletes the downloaded file, falling back to a DELETE intent when the
				// cache service is not connected.
				case 19:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(selectedTrack.url);
							} else {
								// Give the delete command to the service
								Intent deleteIntent = new Intent("com.mivorio.dev698257.app729053.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", selectedTrack.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Unknown groups return the superclass result directly, skipping the result = true
				// below.
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group consumes the event, even when a capability flag or a null check
			// meant that nothing was done.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Shows an OK/Cancel dialog. One click listener serves both buttons and tells them apart by
	 * the button id it receives; the cancel listener covers dismissal by back press or an outside
	 * touch.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener oAndroid, DialogInterface.OnCancelListener cAndroid) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, oAndroid)
			.setNegativeButton(android.R.string.cancel, oAndroid)
			.setOnCancelListener(cAndroid)
			.create()
			.show();
	}
	
	/**
	 * Shows a title in the controls bar and records it in statusText, which is saved with the
	 * instance state and compared against the no_track string by the broadcast receiver. The view
	 * is looked up lazily and cached.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the elapsed-time label, looking the view up lazily.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the total-time label, looking the view up lazily.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * SHUFFLE only re-tints the button with the active color and keeps the current drawable; the
	 * other modes reset the drawable and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Picks the repeat icon and tint: OFF is inactive, ONE_TRACK switches to the repeat-one icon,
	 * and ALL_TRACKS keeps the plain icon with the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode everywhere it lives, in this order: the service, the local playlist,
	 * the indicator and the shared preferences. A non-empty message is then shown as a toast;
	 * callers pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, and saves the choice. Turning shuffle on reshuffles the local playlist. The
	 * service's playlist is reshuffled only when it does not match the local one, or when there is
	 * no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistChanged = (playlist != null) ? !currentPlaylist.matches(playlist) : true;
				if (playlistChanged) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the flag is set and the
	 * service is playing this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean eventFlag) {
		boolean playing = eventFlag && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);				
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null, and for the url stored in lastBadHtml; any other string counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True whenever the service holds a playlist that isSameAs the local one, whatever its
	 * playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}	
	
	// Called before an item's menu is shown
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Always true below Android M; from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A device with no TelephonyManager is treated as having telephony; otherwise the phone type
	 * must not be PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Second step of the set-sound chain. It records the request and the item so that the
	 * permission callback can finish the job. If storage access is already granted, it sets the
	 * sound at once and clears the pending values. If not, it asks, first through a rationale
	 * dialog when Android says one is due.
	 */
	private void requestStoragePermission(int requestCode, int soundId) {
		pendingRequestCode = requestCode;
		pendingItemId = soundId;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int dialogId) {
							switch (dialogId) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from the field here, because the
									// dialog answers after this method has returned.
									ActivityCompat.requestPermissions(Audio253556.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setRingtoneOrSound(soundId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setRingtoneOrSound(soundId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setRingtoneOrSound(soundId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * First step of the chain when the app may not write system settings. After the user confirms,
	 * it opens the system screen for this package with REQUEST_CODE_WRITE_SETTINGS, and
	 * onActivityResult then picks up the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundId) {
		pendingRequestCode = requestCode;
		pendingItemId = soundId;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new
			DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int dialogId) {
					switch (dialogId) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.mivorio.dev698257.app729053"));
							startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * On return from the write-settings screen, the check is repeated. If writing is now allowed
	 * and a request is pending, the storage step follows; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the first grant result is checked. The pending values are cleared for every request
	 * code, including the ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Walks the playlist off the main thread and brings cache entries in line with the player. It
	 * clears the pinned flag on expired entries, starts queued downloads, and marks the current
	 * track as playing, streaming or paused. The activity field must be set before execute, since
	 * it is read without a null check. The Boolean result tells onPostExecute whether to redraw
	 * the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio253556 activity;
		
		@Override 
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean dataChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// keepFiles follows CacheSettings.isCleanupEnabled() and autoDownload follows
				// CacheSettings.isQueueEnabled().
				boolean keepFiles = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					boolean runningCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, the comparison is made against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentTrack = runningCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					AudioItem audioItem;

					// The loop checks isCancelled on every pass, so the cancel in onStop stops it
					// between items.
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
						audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrent = audioItem.isSameTrack(currentTrack);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// An expired entry loses its pinned flag unless keepFiles is on
								// and the cached file still exists. For example, expired with
								// keepFiles on and the file present keeps the flag; with the file
								// missing, the flag is cleared.
								boolean deletePinnedFile = cacheItem.expired && !(keepFiles && Audio253556.isCachedFileExisting(activity, uri));
								if (deletePinnedFile) {
									activity.cacheService.putBoolean(uri, false);
									dataChanged = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;

								// Queued entries are downloaded only when auto-download is on, and
								// only for downloadable, non-live items. A PLAYING or STREAMING
								// marker left on a row that is not the current track is reset to
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.metadataSource.isLive()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!runningCurrent || !isCurrent)) {
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.STOPPED);
									dataChanged = true;
								}
							}

							// For the current track, the cache state is taken from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves it unchanged.
							if (runningCurrent && isCurrent) {
								// Current track and it is playing (or was, before pausing)
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putItem(uri, CacheItem.CacheItemState.STREAMING);
										dataChanged = true;
									} else {
										// file - update cache with playing state
										activity.cacheService.putItem(uri, CacheItem.CacheItemState.PLAYING);
										dataChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the expiry pass runs.
					AudioItem audioItem;

					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
						audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.expired) {
									boolean deletePinnedFile = !(keepFiles && Audio253556.isCachedFileExisting(activity, uri));

									if (deletePinnedFile) {
										activity.cacheService.putBoolean(uri, false);
										dataChanged = true;
									}
								}

							}
						}
					}
				}
			}

			// The flag is boxed because the untyped AsyncTask passes an Object to onPostExecute.
			return new Boolean(dataChanged);
		}

		@Override 
		protected final void onPostExecute(Object result) {
			// The redraw is skipped after cancellation and when nothing changed.
			Boolean dataChanged = (Boolean)result;
			
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On coming back to the foreground, a manager-backed playlist shows an interstitial and then
	 * refreshes according to the manager's saved status. EXPANDED triggers a new expand, and SAVED
	 * reloads the file with a 86400000 ms (24 hour) maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.showInterstitial();
			PlaylistStatus playlistStatus = Audio253556_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saving here means refreshList can scroll back to the same row later.
		saveListPosition();

		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color was found, so the controls keep their background; the theme is
		// reapplied with the text color in every case.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(textColor);
	}

	/**
	 * Puts the current playlist in the manager's static slot and then asks the manager to write it
	 * to the JSON file, in that order.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.SAVE", null, this, Audio253556_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253556_playlist.json");

		Audio253556_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Audio253556_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested is cleared together with serviceBound so onStart will bind again. A
		// pending bind is unbound too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver is unregistered and nulled, so that onStart registers a fresh one.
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

		trackTitleView = null;
		// Dropping the seek bar makes progressUpdater do nothing on its next run, which ends its
		// rescheduling.
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch, stops the blink timer and drops the service reference so
		// that nothing uses it after destruction.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts into the controls and the list, but only while the service is
	 * playing this activity's playlist; every other broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
					intent.getIntExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; a missing or unknown
					// name makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Stopped resets the bar and the time to zero, stops blinking with the
						// label left visible, and blanks the title unless it already shows
						// no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Paused shows the play button and starts blinking the elapsed-time label.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						// Playing goes through updateSeekBar, which also restarts the
						// once-a-second progress updater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Preparing takes the new title from the service and shows pause straight
						// away, before playback begins.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change, so that each row's state follows
					// the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev698257.app729053.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are applied only while a seek bar is cached; onStop clears
					// it.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev698257.app729053.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev698257.app729053.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows no_track. While the player is stopped, a title other
					// than no_track is blanked rather than replaced.
					String songTitle = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.NOW_PLAYING_TEXT");

					if (songTitle == null || songTitle.length() == 0) {
						songTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							songTitle = "";
						}
					}

					setTrackTitle(songTitle);
				} else if ("com.mivorio.dev698257.app729053.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev698257.app729053.broadcast.ERROR".equals(action)) {
					// Errors are shown in place of the track title.
					String errorMessage = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Recognizes the ringtone service's success and error actions, but takes no action on either.
	 */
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
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. onCreate
	 * passes 0 when it is restoring track info, and 86400000 otherwise. The reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.LOAD", null, this, Audio253556_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", "Audio253556_playlist.json");
		loadIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	// Hands the newly loaded playlist to the service, carrying over the current track and player state
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service holds no playlist,
		// the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.resetRandom();

				// When the service's playlist equals the local one, only the player state is
				// carried over. Otherwise the new playlist must be isSameAs the service's, or the
				// method returns and the service keeps what it has.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's current index is kept when it still points at the item the
					// service is playing. Otherwise the item is looked up in the new playlist,
					// first as an item and then by url. For example, a stale index 3 with the
					// playing item now at 5 gives 5.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not found (-1) or is out of range leaves the new playlist's
					// own cursor as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached when the service had no playlist, or when one of the carry-over paths above
			// ran.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's replies: it installs a loaded or expanded playlist, starts an
	 * expand when nothing could be loaded, and stops the spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares against the old
                // one; a service with no playlist also counts.
                boolean currentPlaylistIsPlaying = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio253556_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The indicators are refreshed from the saved modes that were just copied into
                    // the playlist.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // A paused player blinks the time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same install steps as PLAYLIST_LOADED, except that the playlist is not saved
                // and the spinner is hidden even if no playlist came back.
                boolean currentPlaylistIsPlaying = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio253556_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING hides the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

	/**
	 * Set when a bind has been issued but has not yet connected; it keeps onStart and playTrackAt
	 * from binding twice, and onStop clears it.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the context menu and
	 * their handlers.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
	/**
	 * -1 means not yet set; onCreate fills it with the app's accent color.
	 */
	int defaultThemeColor = -1;
	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	/**
	 * Codes 1 to 3 serve both as the pending set-sound request and as the code for
	 * requestPermissions; 50 marks the return from the write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs built in onCreateDialog: the progress dialog and the track-info
	 * dialog.
	 */
	static final int TASK_DIALOG_ID = 3;
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * -1 means no request is pending. These fields carry the request across the asynchronous
	 * permission dialogs and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private Playlist playlist;
	private ItemCache cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;
	/**
	 * File name given to the cache service through switchCache when it connects.
	 */
	private static final String CACHE_FILENAME = "Audio253556_cache.dat";
	private String statusText;
	/**
	 * Starting tints; onCreate replaces both through applyColorTheme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Player type preference, re-read on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity on the main thread, so posted runnables touch the views on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private boolean blinkVisible = false;

	// Toggles the current time label on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Refreshes the seek bar and the elapsed time from the service, then reposts itself one second
	 * later, but only while playing. A position of -1 shows "0:00". Once the seek bar is cleared,
	 * it stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Picks the active color, from the toolbar theme's primary color when color is -1, or from the
	 * argument otherwise. The inactive color is a blend of the theme and the active color, or
	 * equal to the active color when no toolbar theme resolves. It then tints the transport
	 * buttons and time labels with the active color, and the shuffle and repeat indicators with
	 * the inactive one. If no theme resolves for -1, the active color stays as it was.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.primaryColor(ThemeUtils.themeFor(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
		
	/**
	 * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, after
	 * three checks. External storage must be mounted, the item must not be a live stream, and a
	 * ringtone needs a device with telephony. Each failure shows a toast naming the sound type.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					if (item.metadataSource.isLive()) {
						String unableToSet = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Give the set-ringtone command to the service
						Intent setRingtoneIntent = new Intent(Audio253556.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String unableToSet = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
		}
	}
		
	/**
	 * On connection, it stores the service and refreshes the seek bar, resuming the blink if the
	 * service is paused on this playlist. It then reconciles playlists. A service playing the same
	 * playlist supplies its own instance to the activity and the adapter. A service with no tracks
	 * receives the local playlist. A different non-empty playlist is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).reference.get();
			
			serviceBound = true;
			updateSeekBar();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				// Synchronize current playlist
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that was requested before the service connected is carried out here.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference itself is kept until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, it points the cache service at this activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
			cacheBound = true;
			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * Looks up the seek bar again on every call. The bar is enabled only while the service plays
	 * this playlist. It then sets the maximum to the duration and both time labels, starts the
	 * progress updater if playing, and sets the play/pause buttons. Otherwise it is disabled. Only
	 * user drags seek, and only while this playlist is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enableSeekBar = false;

			if (audioService != null && isPlayingCurrentPlaylist()) {
				enableSeekBar = true;

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when the cached title view has been cleared, as
					// playTrackAt and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The duration is reused for the total-time label; -1 shows "0:00".
					position = audioService.getDuration();

					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do  
					}  
					public void onStopTrackingTouch(SeekBar seekBar) {  
						// Nothing to do  
					}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			if (!enableSeekBar) {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the track-info state, including the in-flight item, so that the dialogs can be rebuilt
	 * after recreation. The scroll offset is read from the live view only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Checks the menu entries that match the saved modes: SEQUENTIAL selects "off" and any other
	 * shuffle mode selects "on"; an unknown repeat mode falls back to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the checked mode to match the saved shuffle mode
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);

		if (shuffleGroup != null) {
			SubMenu shuffleMenu = shuffleGroup.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = shuffleMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the checked mode to match the saved repeat mode
		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

		if (repeatGroup != null) {
			SubMenu repeatMenu = repeatGroup.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuId;

				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the screen: it inflates the controls bar, wires the buttons to onClick, and sets up
	 * the list. It then restores any saved track-info state and chooses how the playlist is
	 * obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio253556_activity_title);

		ViewStub inflatedViewStub = (ViewStub)findViewById(R.id.music_controls);

		if (inflatedViewStub != null) {
			inflatedViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking a
			// new one.
			inflatedViewStub.setInflatedId(View.NO_ID);

			View v = inflatedViewStub.inflate();

			if (v == null) {
				inflatedViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView must exist in the layout; it is used below without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultThemeColor == -1) {
			defaultThemeColor = AppInfo.getAccentColor(this);
		}

		boolean savedStateIndicatesRestoredTrackInfo = false;
	
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A dialog that was showing or fetching before recreation makes the playlist load
			// below use a maximum age of 0 instead of one day.
			savedStateIndicatesRestoredTrackInfo = gettingTrackInfo != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	
		refreshPending = false;

		// When the manager is idle, a manager-backed playlist is loaded asynchronously. Otherwise
		// the playlist is built from the resource arrays right here and shown at once.
		if (!Audio253556_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253556_track_types,
																											R.array.Audio253556_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = (!showingTrackInfo && !savedStateIndicatesRestoredTrackInfo) ?
					86400000L :
					0L;

                startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio253556/playlist_729053_698257_253556";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio253556_track_files,
																								 R.array.Audio253556_track_titles,
																								 R.array.Audio253556_track_descriptions,
																								 R.array.Audio253556_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// While the manager is busy, its result arrives by broadcast. The flags are recomputed
			// only on a fresh start, since a restore already brought them back, and the spinner is
			// shown if an expand is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio253556_track_types,
																												        R.array.Audio253556_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio253556_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}	
	
	// Called when the activity is started
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent playIntent = new Intent("com.mivorio.dev698257.app729053.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0); 
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.mivorio.dev698257.app729053.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev698257.app729053.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}
	
	/**
	 * Swaps in the spinning refresh view, with the animation posted so that it starts after the
	 * action view is set. If the menu does not exist yet, the request is remembered in
	 * progressStartPending.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			handler.post(new AnimationStarter(MenuItemCompat.getActionView(refreshMenuItem), android.view.animation.AnimationUtils.loadAnimation(this, R.anim.refresh_rotate)));
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Removes the spinner view and drops any pending start.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * True only when the cache service is connected, the uri is non-empty, and the path the cache
	 * stores for it names a file that exists.
	 */
	private static boolean isCachedFileExisting(Audio253556 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getString(uri)).exists();
	}

	/**
	 * Keeps the share entry only when showShareAction is set, and the refresh entry only when
	 * needRefreshAction is set. In that case it captures the item and replays a spinner start
	 * requested earlier.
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handled items return true. Shuffle items, and repeat items while there is no playlist, leave
	 * success false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
			// Shares the service's current title, adding the url for a live item, or else the
			// listening text of the local current track. When both are empty it falls back to the
			// app name.
			case R.id.share:
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getTrackTitle();

					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, currentTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.metadataSource.isLive()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedTrack = playlist.urlAtCurrent();

					message = getListeningText(selectedTrack);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultThemeColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				success = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				success = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
		}

		return success || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the managed dialogs. The track-info dialog keeps a reference to its inflated view,
	 * and OK or cancel clear showingTrackInfo. The progress dialog's cancel stops the running
	 * fetch and removes the dialog, but does nothing when no task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					 .setTitle(R.string.audio_context_menu_track_info)
					 .setView(trackInfoView)
					 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialogInterface, int whichButton) {
								 showingTrackInfo = false;
							 }
						}
						)
					 .setOnCancelListener(new DialogInterface.OnCancelListener() {
							 public void onCancel(DialogInterface dialogInterface) {
								 showingTrackInfo = false;
							 }
						}
						)
					 .create();
			}
			
			break;
			case TASK_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;

								removeDialog(TASK_DIALOG_ID);

							}
						}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on each showDialog. For track info, it fills the title, using a fallback string when
	 * the title is empty, and shows or hides the other five sections by whether their text is
	 * empty. For the progress dialog, it starts the fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View artistHeading, artistLine;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

				if (haveArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.album_heading);
				artistLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

				if (haveAlbum) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.year_heading);
				artistLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;

				if (haveYear) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				boolean haveShoutcastData = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

				if (haveShoutcastData) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.description_heading);
				artistLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;

				if (haveDescription) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the description has been laid
						// out; this restores the offset saved before recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
							});
						}
					}

				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TASK_DIALOG_ID) {
			final AudioItem selectedTrack = gettingTrackInfo;

			if (selectedTrack != null) {
				// Live items fetch remote metadata unless their url equals lastBadHtml; in that
				// case the dialog is shown with no extra data.
				if (selectedTrack.metadataSource.isLive()) {
					String html = selectedTrack.url;
					
					boolean newHtml = isNewHtml(html);
					
					if (newHtml) {
						gettingTrackInfo = selectedTrack;
					
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio253556_TrackInfoResultListener(this, selectedTrack));
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{ selectedTrack.url });
					} else {
						showTrackInfo(selectedTrack, TrackInfo2.none());
					}
				} else {	
					gettingTrackInfo = selectedTrack;

					Audio253556_TrackInfoMetadataCallback callback = new Audio253556_TrackInfoMetadataCallback(this, selectedTrack);

					// Assets are opened under the playlist folder when it is non-empty; for
					// example, folder "audio" and url "a.mp3" give "audio/a.mp3". If opening
					// fails, the fetch state is cleared and the info is shown through a posted
					// runnable.
					if (selectedTrack.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						try {
							String uri = selectedTrack.url;
							String folder = playlist != null ? playlist.folder : null;
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							metadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
								
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio253556_ShowTrackInfoRunnable(this, selectedTrack));
							}
						}
					} else {
						// Any other item is read as a file path by FileInfoTask.
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{ selectedTrack.url });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio253556_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Called with a fetch result. The task fields are cleared at once, and the rest runs on the
	 * handler: it removes the progress dialog, fills the dialog fields and shows the track-info
	 * dialog. Artist, album and year are always left empty here.
	 */
	void showTrackInfo(final AudioItem songInfo, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;
	
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(TASK_DIALOG_ID);

					if (trackInfo != null && trackInfo != TrackInfo2.none()) {
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty name from the metadata is placed under the item title, after
						// a blank line.
						if (trackInfo.getName().length() > 0) {
							trackInfoTitle = songInfo.title + lineSeparator + lineSeparator + trackInfo.getName();
						} else {
							trackInfoTitle = songInfo.title;
						}

						// The statistics block lists the online status (online when the value is
						// not 0), the current and unique listeners, the peak, the maximum and the
						// bitrate, one per line.
						String text = (trackInfo.online != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);

						trackInfoShoutcast = text + lineSeparator +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + 
							lineSeparator +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + 
							lineSeparator +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = songInfo.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = songInfo.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);

					isNewHtml(songInfo.url);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the playlist to the service and plays its current index,
	 * or 0 when there is no playlist. Prev and next go to the service while it plays this
	 * playlist; otherwise they only move the local cursor and redraw the rows. The shuffle button
	 * toggles its mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
	 * each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		int viewId = (view != null) ? view.getId() : 0;

		if (view != null) {
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev698257.app729053.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev698257.app729053.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Reuses a single Toast, so quick repeated toggles replace the text instead of queuing toasts;
	 * empty messages are ignored.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the activity's title string.
		return getString(R.string.Audio253556_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		// Main layout for this screen.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
