package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread,
 * recording each step's status in shared preferences so other components can query it.
 */
public class Audio253556_PlaylistManager extends IntentService {

	// Actions
	protected static final String ACTION_CANCEL = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.CANCEL";
	protected static final String ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.EXPAND";
	protected static final String ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.action.SAVE";

	// Broadcasts
	public static final String BROADCAST_ERROR = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Extras
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file that holds the last status; readStatus, isExpanding and similar static
	 * checks read it without a running service.
	 */
	private static final String PREF_NAME = "com.mivorio.dev698257.app729053.Audio253556.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives the service instance; replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * assigns these.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a CANCEL request and never reset, so every later request handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	// Current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio253556_PlaylistManager() {
		super("Audio253556_PlaylistManager");
	}

	/* Given the filename of a saved playlist file, this function will attempt to load the playlist.
	 * If the playlist file is older than the specified max age (measured in milliseconds), then it
	 * will be considered stale and not loaded. If maxAge is zero or negative,
	 * there is no age restriction on the playlist file.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist result = null;

		// Create a new PlaylistLoader instance
		loader = new Playlist.PlaylistLoader();

		// new never yields null, so this check always passes.
		if (null != loader) {
			try {

				// Fire off the load request
				long now = System.currentTimeMillis();
		    	loader.load(this, filename);

		    	// Only continue if the load was neither cancelled nor failed
				if ((!loader.isCancelled()) && (!loader.isStopped())) {

			    	// Check how old the saved playlist is. If it is too old, then consider it stale and return null
			    	long age = now - loader.timestamp;
			    	// A negative age (file timestamp in the future) counts as stale unless maxAge
			    	// disables the check. For example, with maxAge 86400000 an age of 90000000 is
			    	// stale.
			    	if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
			    		result = loader.toPlaylist(this);

				    	// Done loading, so mark as fresh
			    		setStatus(PlaylistStatus.FRESH);

			    	} else {
			    		// The playlist was too old, so mark as stale
			    		setStatus(PlaylistStatus.STALE);
			    	}
				}
			} catch (FileNotFoundException ex) {
				// A cancelled or failed load that throws nothing leaves the status unchanged and
				// returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/*
	 * Reads the last status stored by the PlaylistManager from the shared preferences.
	 */

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref;
		pref = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (null != pref) {
			if (pref.contains(PREF_STATUS)) {
				// valueOf throws if the stored name is not a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio253556_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to the error path below
		// without writing a file.
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			// Update status and then perform the save
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see a running save, which it then skips
			// cancelling.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist has been saved
				Intent savedIntent = new Intent();
				savedIntent.setAction(Audio253556_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio253556_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached on invalid input or when the save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field is always set, even if preferences are unavailable.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (null != pref) {
			SharedPreferences.Editor edit = pref.edit();
			if (null != edit) {
				edit.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// next.
				edit.commit();
			}
		}

	}

	// Broadcast an error message
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio253556_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status already set, so callers must call setStatus before this.
		errorIntent.putExtra(Audio253556_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(Audio253556_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(Audio253556_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus result = readStatus(wrapper);
		return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus result = readStatus(wrapper);
		return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If there is currently a loader that has not yet finished doing its work, then cancel it
		if ((PlaylistStatus.SAVING != status) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// If there is currently an expander that has not yet finished doing its work, then cancel it
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If we received a null intent, then do nothing
		if (null == intent) {
			return;
		}

		// Extract the action from the intent
		String action = intent.getAction();

		// We are now going to process the received intent
		if (Audio253556_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day: 24 * 3600000 ms = 86400000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
			if ((null == filename) || ("".equals(filename))) {
				// Error, no filename was provided
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load the file
				playlist = loadPlaylistFile(filename, maxAge);
				// Cancellation takes precedence over a successfully loaded playlist, which is then
				// discarded.
				if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null != playlist) {
					// Broadcast that playlist had been loaded so other threads and activities know about it.
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio253556_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast goes out, so receivers
						// can read it through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Audio253556_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast that the playlist has not been loaded
					Intent failedIntent = new Intent();
					failedIntent.setAction(Audio253556_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries FRESH (when no load happened), STALE, NOT_FOUND or ERROR_LOADING,
					// depending on what loadPlaylistFile set.
					failedIntent.putExtra(Audio253556_PlaylistManager.EXTRA_STATUS, status.name());
					failedIntent.putExtra(Audio253556_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(failedIntent);
				}
			}
		} else if (Audio253556_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = getCurrentPlaylist();
			if (null != playlist) {
				// Kept apart from expandedPlaylist so error broadcasts still carry the original
				// id.
				String expandedId = playlist.id;
				Playlist expandedPlaylist = null;
				// A missing extra gives resource id 0, which getStringArray does not accept, so it
				// is reported as ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still lets save be true; savePlaylist then reports an error.
				boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else {
					Resources resources = getResources();
					if (null != resources && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (null != expander) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							// Playback state is copied over so the expanded playlist resumes where
							// the original left off.
							expander.currentIndex = playlist.currentIndex;
							expander.repeatMode = playlist.repeatMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.position = playlist.position;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// See if anything was cancelled
				if ((null != expander) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
				}
				else if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast that playlist had been expanded so other threads and
					// activities know about it.
					if (null != expandedPlaylist) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(Audio253556_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success; the unexpanded playlist stays current on
						// failure or cancellation.
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(
								Audio253556_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						sendBroadcast(expandedIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
				}
			} else {
				// There is no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (Audio253556_PlaylistManager.ACTION_SAVE.equals(action)) {
			// savePlaylist also sets SAVING, so this call only matters as the first status of the
			// request.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio253556_PlaylistManager.EXTRA_FILENAME));
		} else if (Audio253556_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs queued requests
		// one at a time and would reach it only after the current work.
		if ((null != intent) && (Audio253556_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			// If there is currently a loader that has not yet finished doing its work, then cancel it
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			// If there is currently an expander that has not yet finished doing its work, then cancel it
			if (null != expander) {
				expander.cancel();
			}

			// Stops the service once queued requests finish; the CANCEL intent itself still
			// reaches onHandleIntent, which ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
