/*
 * Runs playlist work on the IntentService worker thread, choosing by intent action among loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it. Results are kept in the static currentPlaylist and announced by broadcasts for
 * loaded, not loaded, expanded, saved and error outcomes. Each status change is also committed to
 * private SharedPreferences, so readStatus and the is... helpers can query progress from any
 * component. A CANCEL intent is acted on in onStartCommand, which raises the cancelled flag and
 * stops the current loader and expander while a queued request may still be running.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio253553_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file holding the last status; readStatus and setStatus must use the same
	 * name and key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev698257.app729053.Audio253553.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Loader or saver for the current request; onStartCommand and onDestroy reach it from another
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared between requests: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it
	 * as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it after or before their work.
	 */
	private volatile boolean cancelled;
	
	public Audio253553_PlaylistManager() {
		super("Audio253553_PlaylistManager");		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded fully and is young enough. The clock is read before
	 * load, so the age is measured from the start of the request; for example, a two-hour-old
	 * timestamp with the one-day default gives 7200000, which passes. A maxAgeMillisecs of zero or
	 * less skips the age test, and a timestamp in the future gives a negative age and counts as
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				long now = System.currentTimeMillis();
				this.store.load(this, filename);
				// A cancelled or stopped load leaves the status as the caller set it and returns
				// null.
				if (!this.store.isCancelled() && !this.store.isStopped()) {
					long ageSinceLastWrite = now - this.store.timestamp;
					if (maxAgeMillisecs <= 0 || (ageSinceLastWrite >= 0 && ageSinceLastWrite <= maxAgeMillisecs)) {
						playlist = this.store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exFnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exIo) {
				exIo.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when the key is absent; a stored value must be the name of a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		} 
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store != null) {
				try {
					this.store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
				}
				catch (IOException exIo) {
					exIo.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}			
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);    		
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
	        broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
	        broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; loading and expanding
		// are cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isRunning() || this.store.isPending())) {
				this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the sender gives no age limit.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel check runs after loading, so a load that finished but was
					// cancelled meanwhile is still reported as CANCELLED_LOADING rather than
					// delivered.
					if (!this.cancelled && (this.store == null || !this.store.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// A null result carries the status loadPlaylist left: NOT_FOUND,
							// STALE, ERROR_LOADING, or LOADING if the loader stopped.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);		    			
					broadcastError(filename, null);		    			
				}
			}
			else if ("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                	// The id is captured here so error broadcasts can name the playlist even after
                	// currentPlaylist changes.
                	final String pid = p.id;
                    // The ids default to 0 when the extras are absent, which getStringArray
                    // rejects, so that is reported as ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the save; a null filename does not, and the
                    // later save then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
                    }
                    else if (p != null) {
    	                Resources resources = getResources();
    	                if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionResId != 0 && trackTypesResId != 0) {
    	                    this.expander = new Playlist.PlaylistExpander(p.id, p.title);
    	                    if (this.expander != null) {
    	        	            String[] files = resources.getStringArray(filesResId);
    	        	            String[] titles = resources.getStringArray(titlesResId);
    	        	            String[] descriptions = resources.getStringArray(descriptionResId);
    	        	            String[] trackTypes = resources.getStringArray(trackTypesResId);
    	        	            this.expander.description = p.description;
    	        	            this.expander.imageUrl = p.imageUrl;
    	        	            this.expander.author = p.author;
    	        	            this.expander.link = p.link;
                                // The four arrays are handed to the expander together, and the new
                                // playlist copies the source's description, image, author and
                                // link.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();                	            
    	                    }
    	                }
                    }
    				// Cancellation is checked before success, so a playlist built while cancelled
    				// is dropped and currentPlaylist keeps its old value.
    				if (this.expander != null && this.expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
    				}
    				else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
	                    if (saveAfterExpanding) {
	                    	// The save sets its own status, so after this the stored status is
	                    	// SAVED or ERROR_SAVING rather than EXPANDED.
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
                    }
                    else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
                    }
                }
                else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
			}
			else if ("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
				// Saves whatever the last LOAD or EXPAND left in currentPlaylist; if none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev698257.app729053.Audio253553.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
