/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action, and reports each outcome as a broadcast. The in-memory
 * playlist lives in a static field shared by all instances. A successful load or expand replaces
 * it just before broadcasting, and expand and save read it, so a load or setCurrentPlaylist must
 * come first. Each operation records its PlaylistStatus in a volatile field and in private
 * SharedPreferences, which the static getStatus helpers read back. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the instance and cancels the running loader or
 * expander.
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
public class Audio253546_PlaylistManager extends IntentService {

    /**
     * Static reference to current in-memory playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loader used to save and load playlists asynchronously.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Expander used to expand playlists asynchronously.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Operation status of the Playlist Manager - one of the PlaylistStatus enum values.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Flag to indicate whether the current operation has been cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio253546_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio253546_PlaylistManager");
    }

    @Override
    public void onCreate() { 
        super.onCreate();
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, so CANCEL can
     * reach a load or expand that is already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.CANCEL".equals(action)) {
                // Volatile because it is written here on the main thread and read on the worker.
                // Only this line sets it to true and nothing sets it back, so any later LOAD or
                // EXPAND handled by this instance takes its cancelled branch.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued like any other and reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // SAVING is set before savePlaylist creates its loader, so a running save is never cut
        // short here.
        if (status != PlaylistStatus.SAVING) { // Don't cancel save on destroy
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String xmlFileName = "";
            if("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);                          
                xmlFileName = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
                // The default is 24*60*60*1000 = 86,400,000 ms, one day. A value of 0 or less
                // turns the age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                Playlist playlist = null;
                if (xmlFileName != null && !"".equals(xmlFileName)) {
                    playlist = loadPlaylist(xmlFileName, maxAgeMillis);
                    // A loader that stopped without being cancelled also leaves playlist null, so
                    // PLAYLIST_NOT_LOADED is sent with status still LOADING.
                    if (!cancelled && 
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Only broadcast if we have a valid playlist to broadcast
                            broadcastLoaded(playlist, xmlFileName);
                        } else {
                            // Otherwise, broadcast that load failed
                            Intent broadcastLoadFailedIntent = new Intent();
                            broadcastLoadFailedIntent.setAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastLoadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING as above.
                            broadcastLoadFailedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", status.name());
                            broadcastLoadFailedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", xmlFileName);
                            sendBroadcast(broadcastLoadFailedIntent);    
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(xmlFileName, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFileName, null);
                }
            }
            else if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlistToExpand = null;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);                        
                // Reads the static playlist, so a LOAD must have succeeded first. Without one,
                // ERROR_EXPANDING is broadcast with no id.
                playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing resource id defaults to 0, which getStringArray rejects, so a
                    // missing id is reported as ERROR_EXPANDING.
                    int filesRes = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsRes = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
                    // A null filename passes the emptiness test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && 
                            intent.getBooleanExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives while this intent is queued skips all resource reading
                    // and building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null && filesRes != 0 && titlesRes != 0 && descsRes != 0 && typesRes != 0) {
                                // The expander is stored in the field before the long addTracks
                                // call, so onStartCommand and onDestroy can cancel it part way. It
                                // copies the source playlist's metadata and gets the four arrays.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesRes);
                                    String titles[] = resources.getStringArray(titlesRes);
                                    String descs[] = resources.getStringArray(descsRes);
                                    String types[] = resources.getStringArray(typesRes);
                                    expander.author = playlistToExpand.author;
                                    expander.imageUrl = playlistToExpand.imageUrl;
                                    expander.description = playlistToExpand.description;
                                    expander.link = playlistToExpand.link;
                                    expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a playlist built by a cancelled
                    // expander is dropped. If the resource check failed, expandedPlaylist stays
                    // null and ERROR_EXPANDING is sent.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, so receivers already see the
                        // new current playlist while the file is written.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);            
                xmlFileName = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds, and null leads to ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, xmlFileName);
            }
            else if ("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.action.CANCEL".equals(action)) {
                // Don't do anything - setting cancelled flag in onStartCommand should suffice.
            }
        }
    }

    /**
     * Load method that takes a file name to an XML playlist, loads
     * the file into memory using a {@link Playlist.PlaylistLoader}, and populates 
     * a {@link com.mivorio.dev698257.app729053.Playlist}.
     * @param xmlFileName
     * @return Playlist
     */
    private Playlist loadPlaylist(String xmlFileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader goes into the shared field before loading so a CANCEL or onDestroy can
        // reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, xmlFileName);
                if (!loader.isCancelled() && !loader.isStopped()) {
                    long age = currentTime - loader.timestamp;
                    // With the one-day default, a timestamp 25 hours old gives age 90,000,000 >
                    // 86,400,000, so STALE and no playlist, while 23 hours gives FRESH. A negative
                    // age, meaning a timestamp later than now, is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } 
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String xmlFileName) {
        // A null playlist or a null or empty name fails with ERROR_SAVING, and no loader is made.
        if (playlist == null || xmlFileName == null || "".equals(xmlFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xmlFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);            
            // Replaces the shared loader field. Because status is SAVING, onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, xmlFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(xmlFileName);;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(xmlFileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError reads this field for its STATUS extra, so callers set the status before
        // broadcasting.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStatus calls made after this returns read the
                // new name.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String xmlFileName) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver calling getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", xmlFileName);
            sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastSaved(String xmlFileName) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", xmlFileName);
        sendBroadcast(playlistSavedIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            // Only the id travels in the intent. Receivers read the playlist itself through
            // getCurrentPlaylist, set just above.
            playlistExpandedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastError(String xmlFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status name. The filename and playlist id extras are added
        // only when non-null, so receivers must cope without them.
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", status.name());
        if (xmlFileName != null) {
            intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", xmlFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    /*
     * Static accessor methods for clients to access the playlist
     * and status of the Playlist Manager
     */

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
                context.getSharedPreferences("com.mivorio.dev698257.app729053.Audio253546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // UNKNOWN is returned when setStatus has never written a value. valueOf throws
            // IllegalArgumentException for a stored string that names no PlaylistStatus constant.
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
