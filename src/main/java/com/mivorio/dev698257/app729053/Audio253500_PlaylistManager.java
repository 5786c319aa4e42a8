/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader and keeps it only if it is recent enough. EXPAND adds tracks from four
 * string-array resources to the static current playlist and can then save the result. SAVE writes
 * the current playlist. Results go out as broadcasts, while the playlist itself is handed over
 * through the static currentPlaylist. Every status change is committed to SharedPreferences so the
 * static helpers can read it from another component's context.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio253500_PlaylistManager extends IntentService {

	/**
	 * Actions of the result broadcasts; every one is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys. MAX_AGE defaults to 24 hours, and a value of zero or less accepts any age; each
	 * *_RES_ID defaults to 0.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file where setStatus stores the PlaylistStatus name under PREFS_KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev698257.app729053.Audio253500.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Process-wide playlist that receivers of the LOADED and EXPANDED broadcasts read through
	 * getPlaylist, since those intents carry only a filename or an id.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist() { return currentPlaylist; }
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so any later LOAD or EXPAND handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left unflagged while the status is SAVING, because savePlaylist reuses
		// this field for the writer.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running instead of waiting behind it. The intent is still passed to super and
		// queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Request playlistFile to cancel if it's loading
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio253500_PlaylistManager() {
		super("Audio253500_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // 24 hours
				final Playlist playlist;
				// A null or empty filename skips loading and reports ERROR_LOADING; the error
				// broadcast then carries no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist came back. An expander left over from
					// an earlier EXPAND that was cancelled also lands here.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						broadcastLoaded(filename, playlist);
					} else {
						// The NOT_LOADED broadcast carries the status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader stopped.
						broadcastNotLoaded(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever an earlier LOAD or EXPAND stored; if nothing is stored,
				// it broadcasts ERROR_EXPANDING with no extras.
				final Playlist playlist = getPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING
					// true still sets saveFile, and savePlaylist then reports ERROR_SAVING.
					final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlistExpanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlistExpanded = null;
						return;
					} else {
						playlistExpanded = (playlist != null) ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, typesResId) : null;
					}
					// The expander is checked before the result, so a cancel that arrives during
					// expansion is reported even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded != null){
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(playlistExpanded);
						// Saving comes after the EXPANDED broadcast, so receivers see the status
						// move from EXPANDED to SAVING.
						if (saveFile) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; a null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The loader is stored in the field before load() so that cancel and onDestroy can flag it.
	 * The variable now is taken before reading, so age is measured from the start of loading.
	 * Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, elapsed exceeds the
	 * limit and the status becomes STALE. A future timestamp gives a negative elapsed and is also
	 * STALE. A cancelled or stopped load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isStopped()) {
					// Cancelled or stopped        		
				} else {
	        		final long playlistTimestamp = playlistFile.timestamp;
	            	long elapsed = now - playlistTimestamp;
	            	// Playlist is considered out-of-date if time between now and when playlist was created
	            	// is negative or greater than maxAgeMillis.
	            	if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                		playlist = playlistFile.toPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        		}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before sending, so a receiver that calls getPlaylist on
			// the broadcast gets this playlist.
			setPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(i);
		}
	}
	
	private void broadcastNotLoaded(String filename, String id) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name lets receivers tell why nothing was loaded.
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included; filename and id are added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(i);
	}
	
	/**
	 * All four resource ids must point to string arrays. The default id of 0 from a missing extra
	 * gives null, which the caller reports as ERROR_EXPANDING.
	 */
	private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId, int dessResId, int typesResId) {
		Playlist playlistExpanded = null;
		Resources res = getResources();
		if (p != null && res != null && filesResId != 0 && titlesResId != 0 && dessResId != 0 && typesResId != 0) {
			// The expander is stored in the field before the arrays are read, so a cancel can
			// reach it. The id and title come through the constructor, and four more fields are
			// copied below.
			expander = new Playlist.PlaylistExpander(p.id, p.title);
			if (expander != null) {
				String[] filenames = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(dessResId);
				String[] types = res.getStringArray(typesResId);
				Playlist.PlaylistExpander playlistExpander = expander;
				// Propagate some values from the base playlist.
				playlistExpander.description = p.description;
				playlistExpander.imageUrl = p.imageUrl;
				playlistExpander.author = p.author;
				playlistExpander.link = p.link;
				playlistExpanded = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
			}
		}
		return playlistExpanded;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// If the key is missing, the result is UNKNOWN. Stored values come only from setStatus as
		// name(), so valueOf maps them back to the same constant.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus s) {
		// commit() writes synchronously, which is acceptable here because setStatus is called from
		// the worker thread; a reader that checks right after sees the new value.
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		// EXPANDING also counts as loading here.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		// EXPANDING also counts as saving, matching EXPAND's optional save step.
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}

	/**
	 * On success the method returns before the tail. A null playlist, a null or empty filename, or
	 * an IOException from save all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces any loader in playlistFile; onDestroy does not flag it while the
			// status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(i);
	}

}
