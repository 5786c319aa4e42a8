/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. Progress is written to private SharedPreferences, so the static status queries can answer
 * without a service instance. The latest playlist is kept in a static field that receivers read
 * after a success broadcast. CANCEL is taken in onStartCommand on the main thread, so it reaches a
 * job that is already running. The job notices it through volatile fields shared with the worker.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 */
public class Audio253549_PlaylistManager extends IntentService {

	// static stuff
    private static final String PREFS_NAME = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "com.mivorio.dev698257.app729053.Audio253549.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by every caller in the process. It is replaced only after a load or expansion
     * succeeds, and always before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status so broadcasts can include it. It is volatile because the main
     * thread (onDestroy) reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class. Once set, it marks every later
     * LOAD or EXPAND on this instance as cancelled.
     */
    private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		// A stored name that matches no PlaylistStatus constant makes valueOf throw
        		// IllegalArgumentException. A missing key yields UNKNOWN.
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }		
        return status;
	}		
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// instance stuff
	
	public Audio253549_PlaylistManager() {
        super("Audio253549_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is being used for saving is not marked cancelled on shutdown. Only a
		// pending or running load is stopped here.
		if ((status != PlaylistStatus.SAVING) &&
			(store != null) &&
			(store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // IntentService runs onHandleIntent one intent at a time, so a queued CANCEL would
	        // only be seen after the current job ends. Handling it here on the main thread flags
	        // the running loader or expander straight away.
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}		
		// The intent is still passed on and queued, even for CANCEL. onHandleIntent deliberately
		// does nothing for that action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOAD playlist in background
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, the default is 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            	Playlist playlist = null;
            	if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
            		playlist = loadPlaylist(filename, maxAge);
                	// Checks all three ways a cancel can show up: the service flag, the loader's
                	// own state and an expander left from an earlier job.
                	if (cancelled || (store != null && (store.isCancelled())) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else {
                        if (playlist != null) {
                        	if (playlist != null) {
    	                    	// broadcast success
    	            			Intent bcast = new Intent();
    	            			bcast.setAction(BCAST_PLAYLIST_LOADED);
    	            			bcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            			setCurrentPlaylist(playlist);
    	            			bcast.putExtra(EXTRA_FILENAME, filename);
    		            		sendBroadcast(bcast);
                        	}
                        } else {
            				// A null result that was not cancelled means the status is STALE,
            				// NOT_FOUND or ERROR_LOADING, as set in loadPlaylist. It is sent as
            				// NOT_LOADED, not as an error, and the status goes in the extras.
            				Intent bcast = new Intent();
	            			bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
	            			bcast.addCategory(Intent.CATEGORY_DEFAULT);
            				bcast.putExtra(EXTRA_STATUS, status.name());
	            			bcast.putExtra(EXTRA_FILENAME, filename);
		            		sendBroadcast(bcast);
            			}                            	
                	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPAND playlist in background
            	setStatus(PlaylistStatus.EXPANDING);
            	// expand the current playlist with the tracks from the resource arrays
            	Playlist playlist = null;
            	final Playlist current = getCurrentPlaylist();
            	if (current != null) {
            		// The id is taken before expanding, so every error broadcast on this path
            		// names the playlist that was being expanded.
            		final String currentPlaylistId = current.id;
	                // A missing resource id defaults to 0, which getStringArray(0) rejects, so it
	                // is reported as ERROR_EXPANDING.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs both the flag and a non-empty name. A null filename passes this
	                // test, but savePlaylist then ends in ERROR_SAVING.
	                final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.id);
	                	return;
	                } else if (current != null) {
		            	// expand
		            	Resources res = getResources();
		    			// If any of the four ids is 0, no expander is built and playlist stays
		    			// null. The result is then reported below as ERROR_EXPANDING.
		    			if (res != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
		    				expander = new Playlist.PlaylistExpander(current.id, current.title);
		        			if (expander != null) {
				            	String[] files = res.getStringArray(filesResId);				
				            	String[] titles = res.getStringArray(titlesResId);				
				            	String[] descriptions = res.getStringArray(descriptionsResId);				
				            	String[] trackTypes = res.getStringArray(trackTypesResId);				
				            	// The current playlist's metadata is copied across so the expanded
				            	// playlist keeps its description, author, image and link.
				            	expander.description = current.description;
				            	expander.author = current.author;
				            	expander.imageUrl = current.imageUrl;
				            	expander.link = current.link;    	        		
				            	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        			}
		    			}    			
	                }
                	// Cancellation is tested before success, so a cancelled expander reports
                	// CANCELLED_EXPANDING even if build() returned a playlist.
                	if ((expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, currentPlaylistId);
                	} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
        	            	// broadcast success
        	    			Intent bcast = new Intent();
        	    			bcast.setAction(BCAST_PLAYLIST_EXPANDED);
        	    			bcast.addCategory(Intent.CATEGORY_DEFAULT);
        	    			setCurrentPlaylist(playlist);
        	    			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		    		sendBroadcast(bcast);
                        }
                        // The save runs after the EXPANDED broadcast. It moves the stored status
                        // on to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
	                    	// save
            				savePlaylist(playlist, filename);
                        }
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, currentPlaylistId);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}            	
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE playlist in background
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // If no playlist has been loaded or expanded yet, this passes null. savePlaylist
	            // then reports ERROR_SAVING.
	            savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// CANCEL is handled in onStartCommand
			}
		}
    }        

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // load the cached playlist if available and not too old
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Age is measured from the time before load() starts. For example, with maxAge =
				// 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds maxAge, so
				// the result is STALE and null.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the load was cancelled or stopped, no playlist is returned and the status
				// stays LOADING.
				if (!store.isCancelled() && !store.isStopped()) {
					long age = now - store.timestamp;
					// A maxAge of 0 or less turns off the age check. A negative age, where the
					// timestamp is later than now, counts as stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
		                // deserialising filename file
						playlist = store.toPlaylist(this);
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
		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name or an empty name skips straight to the error path at the
        // end.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // initialise loader with current playlist
    		setStatus(PlaylistStatus.SAVING);
        	// Replaces the field, so a later onDestroy sees this saving loader. There it is
        	// protected by the SAVING status check.
        	store = new Playlist.PlaylistLoader(playlist);
        	if (store == null) {
        		return;
        	}
    		try {
				store.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
    			Intent bcast = new Intent();
    			bcast.setAction(BCAST_PLAYLIST_SAVED);
    			bcast.addCategory(Intent.CATEGORY_DEFAULT);
    			bcast.putExtra(EXTRA_FILENAME, filename);
	    		sendBroadcast(bcast);
    			// Only a successful save returns here. A failed save and an invalid argument both
    			// fall through to ERROR_SAVING.
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("STATUS", status.name());
			    // commit() writes synchronously. The status is therefore stored before the
			    // broadcast that follows each setStatus call, and receivers that call readStatus
			    // see it.
			    editor.commit();
		    }
        }		
	}
	
    /**
     * Every failure broadcast includes the status name, so receivers can tell cancellation,
     * loading, expanding and saving errors apart. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcast);
	}

}
