/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file. Each outcome is sent as a broadcast. Progress is kept as a PlaylistStatus, both in a field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is... helpers. A successful load or expand replaces the static current playlist, which expand
 * and save then read. Cancel requests are handled on the main thread in onStartCommand; they flag
 * the running loader or expander and stop the service.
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

public class Audio253502_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent acts on these actions, except ACTION_CANCEL, which onStartCommand handles;
	 * when a cancel intent later reaches onHandleIntent it matches no branch and does nothing.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.action.CANCEL";
	
	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT; the error and not-loaded broadcasts carry the
	 * current status name in EXTRA_STATUS.
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app729053.Audio253502.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";			
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID";			
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID";			
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID";			
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID";			
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/**
	 * Volatile so that a cancel from onStartCommand or onDestroy on the main thread reaches the
	 * loader or expander in use on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set, this stays true for the rest of this service instance, so later load or expand
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared across the process rather than per instance, so a playlist loaded by one service run
	 * is still there for a later expand or save request.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio253502_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
	 * constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = wrapper
	    		.getSharedPreferences("com.mivorio.dev698257.app729053.Audio253502.PlaylistManager", 
	    		Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains(KEY_STATUS)) {
	        String statusString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
	        result = Enum.valueOf(PlaylistStatus.class, statusString);
	    }
	    return result;
	}

	/**
	 * The status checks read the persisted value, so they report the last committed status even
	 * when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	public Audio253502_PlaylistManager() {
		super("Audio253502_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so a save in
		// progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, including cancel intents, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if (filename != null  && !"".equals(filename)) {			
					Playlist playlist = loadPlaylist(filename,
						maxAgeMillisecs);
					// Any of three signals counts as a cancel, including an expander left in the
					// field by an earlier expand request.
					if (cancelled || playlistLoader != null &&
							playlistLoader.isCancelled() ||
							playlistExpander != null &&
							playlistExpander.isCancelled()) {
						// The status must be set before broadcastError, because broadcastError
						// copies the status field into EXTRA_STATUS.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING if the loader stopped.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);			
						}
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works only on the playlist set by an earlier load or expand; with none,
				// it ends in ERROR_EXPANDING and the broadcast carries no ids.
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				int sourceFilesResId = 0;
				int sourceTitlesResId = 0;
				int sourceDescriptionsResId = 0;
				int trackTypeResId = 0;
				String filename = null;
				boolean savePlaylist = false;
				Playlist result = null;
				if (playlist != null) {
					playlistId = playlist.id;
					sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still makes this true when the extra is set; savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					savePlaylist = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						// Each resource id defaults to 0 when the extra is missing, which
						// getStringArray rejects; that is reported as ERROR_EXPANDING.
						if (resources != null && sourceFilesResId != 0 && sourceTitlesResId != 0
								&& sourceDescriptionsResId != 0 && trackTypeResId != 0) {
							// The expander is stored in the field before tracks are added, so a
							// cancel or onDestroy can reach it while addTracks and build run.
							playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.folder);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(sourceFilesResId);
								final String[] titles = resources.getStringArray(sourceTitlesResId);
								final String[] descriptions = resources.getStringArray(sourceDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypeResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								result = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander is
					// reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(result);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, which moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(result, filename);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded, getCurrentPlaylist returns null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read and is fresh. A stopped or cancelled loader
	 * returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try	{
				final long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isStopped()) {
					// For example, with maxAge 86400000 and an age of 90000000 the playlist is
					// STALE; an age of 3600000 gives FRESH; a maxAge of 0 or below turns the age
					// check off.
					final long timeSinceLastLoad = loadStartTime - playlistLoader.timestamp;
					// a file older than the maximum age, or dated in the future, is not read
					if (maxAgeMillisecs > 0 && (timeSinceLastLoad < 0 || timeSinceLastLoad > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Only a successful save returns early after the SAVED broadcast. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field here is what lets onDestroy recognise a loader that is
			// saving and skip it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try	{
					playlistLoader.save(this, 
						filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev698257.app729053.Audio253502.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must handle either
	 * one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);			
	}
}
