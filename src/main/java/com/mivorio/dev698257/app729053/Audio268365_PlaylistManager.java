package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads / expands / saves playlists on a background thread
 * 
*/
public class Audio268365_PlaylistManager extends IntentService {

    /**
     * The action passed to PlaylistManager by the client to load a playlist into memory.
     * <p>Extras:
     * <dl>
     * <dd>{@link #EXTRA_FILENAME}</dd>
     * <dd>{@link #EXTRA_MAX_AGE_MILLISECS}</dd>
     * </dl>
    */
    public static final String ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.LOAD";

    /**
     * The action passed to PlaylistManager by the client to expand the current playlist.
     * <p>Extras:
     * <dl>
     * <dd>{@link #EXTRA_FILES_RES_ID}</dd>
     * <dd>{@link #EXTRA_TITLES_RES_ID}</dd>
     * <dd>{@link #EXTRA_DESCRIPTIONS_RES_ID}</dd>
     * <dd>{@link #EXTRA_TRACK_TYPES_RES_ID}</dd>
     * <dd>{@link #EXTRA_FILENAME}</dd>
     * <dd>{@link #EXTRA_SAVE_AFTER_EXPANDING}</dd>
     * </dl>
    */
    public static final String ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.EXPAND";

    /**
     * The action passed to PlaylistManager by the client to save the current playlist.
     * <p>Extras:
     * <dl>
     * <dt>{@link #EXTRA_FILENAME}</dt>
     * </dl>
    */
    public static final String ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.SAVE";

    /**
     * The action passed to PlaylistManager to cancel the running playlist task.
    */
    public static final String ACTION_CANCEL = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.action.CANCEL";

    /**
     * The filename that a playlist is saved into / loaded from.
    */
    public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";

    /**
     * The current status of the PlaylistManager. Used for broadcast errors.
    */
    public static final String EXTRA_STATUS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS";

    /**
     * The max age of a stored playlist (in milliseconds). An older playlist is treated as stale.
     * If this is set to 0, the stored playlist is used regardless of its age.
     * (ACTION_LOAD only).
    */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The id of the playlist that a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The id of a string array resource defining file names of the tracks in the playlist
     * Passed by the activity to the PlaylistManager to specify the playlist to be expanded (ACTION_EXPAND only).
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The id of a string array resource defining the titles of the tracks in the playlist
     * Passed by the activity to the PlaylistManager to specify the playlist to be expanded (ACTION_EXPAND only).
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The id of a string array resource defining the descriptions of the tracks in the playlist
     * Passed by the activity to the PlaylistManager to specify the playlist to be expanded (ACTION_EXPAND only).
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The id of a string array resource defining the types of the tracks in the playlist
     * Passed by the activity to the PlaylistManager to specify the playlist to be expanded (ACTION_EXPAND only).
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates whether the expanded playlist should also be saved to file
     * Passed by the activity to the PlaylistManager to specify the playlist to be expanded (ACTION_EXPAND only).
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The broadcast that is issued if a playlist has been loaded.
    */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The broadcast that is issued if a playlist has not been loaded.
    */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The broadcast that is issued if a playlist has been expanded.
     * The expanded playlist is then available as the current playlist.
    */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The broadcast that is issued if a playlist has been saved.
    */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The broadcast that is issued if there is an error with loading, expanding or saving a playlist.
    */
    public static final String BROADCAST_ERROR = "com.mivorio.dev698257.app729053.Audio268365.PlaylistManager.broadcast.ERROR";

    /**
     * The playlist that was last loaded or expanded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The static field is shared by every service instance and its callers. Any component in the
     * same process sees the most recent loaded or expanded playlist, or null before the first one.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio268365_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// The status of the PlaylistManager, also persisted in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // A flag so that expanders know to cancel expanding the playlist.
    private volatile boolean cancelled = false;

    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public Audio268365_PlaylistManager() {
        super("Audio268365_PlaylistManager");
    }

    /**
     * If the playlist file exists and is not too old, this loads it into memory.
     * Otherwise it sets the status to {@link PlaylistStatus#NOT_FOUND} or {@link PlaylistStatus#STALE}
     *
     * @param filename The name of the playlist file
     * @param maxAgeMillisecs The maximum age of the stored playlist, 0 for no limit
     * @return The playlist that was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

    	// The status is left unchanged when storage reports cancelled or failed without throwing.
    	// In that case the status stays LOADING and null is returned.
    	if (storage != null) {
    		try {
    			long millisecNow = System.currentTimeMillis();
    			storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isStopped()) {
                    // The age is measured from the time taken before the load started, so a slow
                    // read does not count against the file. A negative age means the timestamp
                    // lies in the future, and such a file is treated as stale whenever a maximum
                    // age is set.
                    long playlistAge = millisecNow - storage.timestamp;
                    // 0 indicates the playlist has no expiry date
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    	// The stored playlist that was found was out of date.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                    	// The stored playlist was found successfully
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
        		// The playlist hasn't been created yet or cannot be accessed
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	// An unknown error occurred
        		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

        // Null is returned for not found, stale, error and cancel alike. The caller tells these
        // apart through status and through the cancel flags.
        return playlist;
    }

    /**
     * Gets the current status of the playlist manager.
     * @param contextWrapper
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	{
            // This name and the "STATUS" key must match setStatus. Other components read the
            // status across processes and threads only through this preference.
            SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager", MODE_PRIVATE);
            if(settings != null) {
	        	if(settings.contains("STATUS")) {
	        		// The stored string must be a PlaylistStatus constant name. valueOf
	        		// throws IllegalArgumentException on anything else, for example after a
	        		// constant has been renamed.
	        		status = PlaylistStatus.valueOf(settings.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
	        	}
            }
    	}

    	return status;
    }

    /**
     * Saves the playlist to file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// An empty filename counts as missing. No SAVING status is written, so isSavingOrExpanding
    	// never reports a save that could not start.
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    		return;
    	}

        setStatus(PlaylistStatus.SAVING);

    	storage = new Playlist.PlaylistLoader(playlist);
    	if(storage == null) {
    		return;
    	}
    	try
    	{
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent sendIntent = new Intent();
            sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra(Audio268365_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(sendIntent);
            return;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

		// Execution only reaches this point when save threw an IOException, because a successful
		// save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written both to the volatile field, which broadcastError reads, and to shared
     * preferences with commit(). commit() is synchronous, so the static getStatus sees the new
     * value right away.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	{
            SharedPreferences settings = getSharedPreferences("com.mivorio.dev698257.app729053.Audio268365.PlaylistManager", MODE_PRIVATE);
            if(settings != null) {
            	SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                	editor.putString("STATUS", status.name());
                	editor.commit();
                }
            }
    	}
    }

    /**
     * Broadcast intent if there was an error loading, expanding or saving a playlist.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by name. Each caller calls setStatus first so that this name
        // describes the error being reported.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Indicates whether the PlaylistManager is in the process of expanding the playlist
     * @param contextWrapper
     * @return
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish even while the service is being destroyed, so
        // that a partly written file is not left behind. Loads are still cancelled.
        if(status != PlaylistStatus.SAVING) {
        	// cancel the storage task unless the playlist is being saved
            if(storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // cancel the playlist being expanded
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            // The expander is cancelled the same way as in ACTION_CANCEL. The check on line 449
            // then turns the result into CANCELLED_EXPANDING rather than EXPANDED.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
            final String action = intent.getAction();
            if(Audio268365_PlaylistManager.ACTION_LOAD.equals(action)) {
                final Playlist playlist;
                // Get the filename of the playlist to be loaded from the Intent
                final String filename;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(Audio268365_PlaylistManager.EXTRA_FILENAME);

        		// Get playlist max age specified by the intent, one day by default
                long maxAgeMillisecs = intent.getLongExtra(Audio268365_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander is also checked here, so a cancel that has already marked the
                    // expander also reports the load as cancelled.
                    if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static and is replaced before the broadcast is
                            // sent, so receivers can read it through getCurrentPlaylist().
                            currentPlaylist = playlist;
                            sendIntent.putExtra(Audio268365_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(sendIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio268365_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the value set by loadPlaylist, which is STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // No filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(Audio268365_PlaylistManager.ACTION_EXPAND.equals(action)) {

            	// Set the status so that a progress dialog can be displayed
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if(playlist == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

    			String playlistId = null;
    			int filesResid = 0;
    			int titlesResid = 0;
    			int descriptionsResid = 0;
    			int typesResid = 0;
    			String file = "";
    			boolean saveAfterExpand = false;

                if(playlist != null) {
		    		// Get the metadata for the playlist
		    		playlistId = playlist.id;

        			// A missing extra gives the resource id 0, which getStringArray(0) rejects, so
        			// it is reported as ERROR_EXPANDING.
        			filesResid = intent.getIntExtra(Audio268365_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        			titlesResid = intent.getIntExtra(Audio268365_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        			descriptionsResid = intent.getIntExtra(Audio268365_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        			typesResid = intent.getIntExtra(Audio268365_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        			file = intent.getStringExtra(Audio268365_PlaylistManager.EXTRA_FILENAME);
        			// A null filename passes the "" check here, but savePlaylist rejects it and
        			// broadcasts an error.
        			saveAfterExpand = !"".equals(file) && intent.getBooleanExtra(Audio268365_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false);
        		}

        		Playlist expandedPlaylist = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(playlist != null) {
        			Resources res = null;
        			res = getResources();

        	        if(res != null && filesResid != 0 && titlesResid != 0 && descriptionsResid != 0 && typesResid != 0) {
            			// Create a builder for the expanded playlist
            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null) {
	                		String[] files = res.getStringArray(filesResid);
	                		String[] titles = res.getStringArray(titlesResid);
	                		String[] descriptions = res.getStringArray(descriptionsResid);
	                		String[] types = res.getStringArray(typesResid);

	                		// Copy the playlist's metadata into the builder
	                		expander.author = playlist.author;
	                		expander.source = playlist.source;
	                		expander.description = playlist.description;
	                		expander.link = playlist.link;

	                		// The four arrays are passed in file, title, description, type order.
	                		// The builder takes tracks from the arrays in this order.
	                		expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    	}
        	        }
                }
                // A cancel that arrives during build() takes priority over a result, so a playlist
                // that was built anyway is thrown away rather than published.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

		            if(expandedPlaylist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as currentPlaylist, so a
                        // later ACTION_SAVE writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        sendIntent.putExtra(Audio268365_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(sendIntent);
                    }

                    if(saveAfterExpand) {
                    	// Saving happens after the EXPANDED broadcast, so receivers get the
                    	// playlist before the file write finishes. savePlaylist then moves the
                    	// status on to SAVING and then SAVED or ERROR_SAVING.
                    	savePlaylist(expandedPlaylist, file);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
    		}
    		else if(Audio268365_PlaylistManager.ACTION_SAVE.equals(action)) {

                // The SAVING status is set before the filename is checked, and savePlaylist
                // replaces it with ERROR_SAVING if there is no playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(Audio268365_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(Audio268365_PlaylistManager.getCurrentPlaylist(), filename);
    		}
    		else if(Audio268365_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Nothing needs to happen on the background thread. onStartCommand() does the rest.
            }
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

    	if(intent != null) {
		    final String action = intent.getAction();
	    	if(Audio268365_PlaylistManager.ACTION_CANCEL.equals(action)) {

    			// Set the cancelled flag so that a loaded playlist won't start to expand
    			cancelled = true;

                // cancel the storage task
                if(storage != null) {
                    // Setting the state directly is how a running FileStorage is stopped.
                    // loadPlaylist then sees isCancelled() and leaves the playlist null, and
                    // onHandleIntent reports CANCELLED_LOADING.
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                // cancel the playlist being expanded
                if(expander != null) {
                    expander.cancel();
                }

                // stopSelf() ends the service once the queue is drained. cancelled is an instance
                // field, so it is only reset when a new service instance is created.
                stopSelf();
    		}
    	}

		// ACTION_CANCEL is handled here, on the calling thread, because onHandleIntent runs
		// intents one at a time and would only see the cancel after the running load or expand had
		// finished. The cancel intent is still passed on and queued, but onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
