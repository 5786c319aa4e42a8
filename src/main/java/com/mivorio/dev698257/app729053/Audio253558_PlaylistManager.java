/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * step records its progress as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so other components can query it through the static helpers, and it reports each outcome as a
 * broadcast. The static currentPlaylist links the actions: a successful load or expand stores its
 * result there, and later EXPAND and SAVE intents work on whatever it holds. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the service and the active loader and expander
 * while the worker is still busy with an earlier intent.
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

public class Audio253558_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the persisted status; getStatus and setStatus must
     * use the same name and the same key.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; IntentService hands these intents to the worker one at a
     * time, in the order they were started.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for incoming intents; FILENAME, STATUS and PLAYLIST_ID are also reused in the
     * outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Value in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the current
     * status name so receivers can tell the cause.
     */
    public static final String ACTION_LOADED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev698257.app729053.Audio253558.PlaylistManager.broadcast.ERROR";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; the broadcasts read this field, so setStatus has to run before a
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so onDestroy and onStartCommand only reach the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this; it is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance and is shared with the rest of the
     * package through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio253558_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio253558_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
       // cancel a running load, but don't cancel while saving
       if( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isRunning()) )
       {
          // Cancels by writing the loader's state directly; the LOAD path tests isCancelled once
          // load returns and then reports CANCELLED_LOADING.
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
       }
       // An expander that is still pending or running is cancelled; one that has finished is left
       // alone.
       if( expander != null && (expander.isPending() || expander.isRunning()) )
       {
          expander.cancel();
       }
       super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
       if( intent != null )
       {
          final String action = intent.getAction();
          if( ACTION_LOAD.equals(action) )
          {
              setStatus(PlaylistStatus.LOADING);
              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // default maximum age is one day
              final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
              // A null or empty filename is rejected before any loader is created; with a null
              // name the error broadcast carries no filename extra.
              if( filename == null || "".equals(filename) )
              {
                 setStatus(PlaylistStatus.ERROR_LOADING);
                 broadcastError(filename, null);
              }
              else
              {
                 // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
                 // null for every case except a fresh load.
                 final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                 // if loading has been cancelled don't send the loaded broadcast
                 if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                 {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                 }
                 // if full playlist was loaded ok then broadcast that
                 else if( playlist != null )
                 {
                    // broadcastLoaded also makes this playlist the current one; the status stays
                    // FRESH, as loadPlaylist set it.
                    broadcastLoaded(playlist, filename);
                 }
                 // otherwise notify which file wasn't loaded
                 else
                 {
                    // The status in the broadcast, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    broadcastNotLoaded(filename);
                 }
              }
          }
          else if( ACTION_EXPAND.equals(action) )
          {
             setStatus(PlaylistStatus.EXPANDING);
             // the playlist loaded or set earlier is the one to expand
             Playlist originalPlaylist = currentPlaylist;
             if( originalPlaylist == null )
             {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
             }
             else
             {
                // The id from before expansion is the one error broadcasts carry as PLAYLIST_ID.
                final String playlistType = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the filename isn't empty; a null filename
                // gets through here and savePlaylist then reports it as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
                // cancelled by an earlier CANCEL action
                Playlist expandedPlaylist = null;
                // Returns before an expander is created, so no resources are read.
                if( cancelled )
                {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, playlistType);
                   return;
                }
                else
                {
                   final Resources resources = getResources();
                   // Each id defaults to 0 when its extra is missing, which getStringArray
                   // rejects, so that is reported as ERROR_EXPANDING.
                   if( resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0 )
                   {
                      // Stored in the field before addTracks runs, so a CANCEL that arrives during
                      // the build can reach it through onStartCommand.
                      expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                      if( expander != null )
                      {
                         // All four arrays are passed to addTracks together; how they are paired
                         // up is left to the expander.
                         final String[] filesArray = resources.getStringArray(filesResId);
                         final String[] titlesArray = resources.getStringArray(titlesResId);
                         final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                         final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                         // copy the playlist's details to the expander
                         expander.author = originalPlaylist.author;
                         expander.link = originalPlaylist.link;
                         expander.description = originalPlaylist.description;
                         expander.imageUrl = originalPlaylist.imageUrl;
                         // build returns a new playlist; currentPlaylist still points to the
                         // original until broadcastExpanded replaces it.
                         expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                      }
                   }
                }
                // if expanding has been cancelled don't send the expanded broadcast
                if( expander != null && expander.isCancelled() )
                {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, playlistType);
                }
                // if full playlist was expanded ok then broadcast that
                // and also save it if needed
                else if( expandedPlaylist != null )
                {
                   // EXPANDED is set before any save, and the save then overwrites it with SAVING
                   // and then SAVED or ERROR_SAVING.
                   setStatus(PlaylistStatus.EXPANDED);
                   broadcastExpanded(expandedPlaylist);
                   if( saveAfterExpanding )
                   {
                      savePlaylist(expandedPlaylist, filename);
                   }
                }
                // otherwise report the error
                else
                {
                   // Reached when a resource id is missing or when the build produced no playlist.
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, playlistType);
                }
             }
          }
          else if( ACTION_SAVE.equals(action) )
          {
             // Saves whatever currentPlaylist holds at this moment; when that is null,
             // savePlaylist reports ERROR_SAVING.
             final String filename = intent.getStringExtra(EXTRA_FILENAME);
             setStatus(PlaylistStatus.SAVING);
             savePlaylist(currentPlaylist, filename);
          }
          else if( ACTION_CANCEL.equals(action) )
          {
             // cancelling is handled in onStartCommand
          }
       }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect at once
    	// even if the worker is in the middle of a load or an expansion.
    	if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if( this.loader != null ) {
            	this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if( this.expander != null ) {
            	this.expander.cancel();
            }
    		// Asks the service to stop; onDestroy then also cancels the loader and expander it
    		// finds.
    		stopSelf();
    	}
    	// CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist most recently loaded, expanded or set, or null if none has been.
     */
    static Playlist getCurrentPlaylist()
    {
       return currentPlaylist;
    }
    
    /**
     * Sets the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
       currentPlaylist = playlist;
    }

    /**
     * Creates a loader and stores it in the field so it can be cancelled, loads the file, then
     * accepts the result only if it was neither cancelled nor stopped and is within the age limit;
     * every other outcome returns null.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs)
    {
       Playlist result = null;

       loader = new Playlist.PlaylistLoader();
       if( loader != null )
       {
          try
          {
             // The time is taken before loading, so the time spent loading doesn't count toward
             // the playlist's age.
             final long nowTime = System.currentTimeMillis();
             loader.load(this, filename);
             // continue only if loading was neither cancelled nor failed
             if( !loader.isCancelled() && !loader.isStopped() )
             {
                // the playlist is stale if it is older than the allowed age
                final long age = nowTime - loader.timestamp;
                // With the default 86400000 and a timestamp 90000000 ms before now, the age is
                // 90000000, which is over the limit, so the status is STALE and null is returned;
                // a negative age, meaning a timestamp later than now, also counts as stale.
                if( maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs) )
                {
                   setStatus(PlaylistStatus.STALE);
                }
                else
                {
                   // toPlaylist is called only for a fresh load.
                   result = loader.toPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                }
             }
          }
          catch( final FileNotFoundException e )
          {
              // FileNotFoundException is a subclass of IOException, so it has to be caught first
              // to report NOT_FOUND rather than ERROR_LOADING.
              setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch( final IOException e )
          {
             e.printStackTrace();
             setStatus(PlaylistStatus.ERROR_LOADING);
          }
       }

       return result;
    }

    /**
     * Reads the persisted status, so it works without a service instance; it returns UNKNOWN if no
     * status has been written yet, and valueOf throws IllegalArgumentException if the stored text
     * isn't a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
       if( preferences != null )
       {
           if( preferences.contains(PREFERENCES_KEY_STATUS) )
           {
              status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
           }
       }
       return status;
    }

    /**
     * Updates the field and the preferences; commit writes synchronously, so getStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
       status = newStatus;
       final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
       if( preferences != null )
       {
          final SharedPreferences.Editor editor = preferences.edit();
          if( editor != null )
          {
             editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
             editor.commit();
          }
       }
    }

    private void broadcastLoaded(Playlist loaded, String filename)
    {
       final Intent intent = new Intent();
       intent.setAction(ACTION_LOADED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       // The current playlist is set before sending, so receivers that call getCurrentPlaylist see
       // the new one.
       currentPlaylist = loaded;
       intent.putExtra(Audio253558_PlaylistManager.EXTRA_FILENAME, filename);
       sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename)
    {
       final Intent intent = new Intent();
       intent.setAction(ACTION_NOT_LOADED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(Audio253558_PlaylistManager.EXTRA_STATUS, status.name());
       intent.putExtra(Audio253558_PlaylistManager.EXTRA_FILENAME, filename);
       sendBroadcast(intent);
    }

    /**
     * Checks its input and then saves through a new loader that wraps the playlist; because the
     * status is SAVING during the save, onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
       if( playlist == null || filename == null || "".equals(filename) )
       {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
       }
       else
       {
          // also called right after expanding, so the status is set here as well
          setStatus(PlaylistStatus.SAVING);
          loader = new Playlist.PlaylistLoader(playlist);

          if( loader != null )
          {
             try
             {
                loader.save(this, filename);
                // SAVED is set only when save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
             }
             catch( final IOException e )
             {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
             }
          }
       }
    }

    private void broadcastSaved(String filename)
    {
       final Intent intent = new Intent();
       intent.setAction(ACTION_SAVED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(Audio253558_PlaylistManager.EXTRA_FILENAME, filename);
       sendBroadcast(intent);
    }

    /**
     * The status is always attached; filename and playlist id are attached only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
       final Intent intent = new Intent();
       intent.setAction(ACTION_ERROR);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(Audio253558_PlaylistManager.EXTRA_STATUS, status.name());
       if( filename != null )
       {
          intent.putExtra(Audio253558_PlaylistManager.EXTRA_FILENAME, filename);
       }
       if( playlistId != null )
       {
          intent.putExtra(Audio253558_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
       }
       sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expanded)
    {
       final Intent intent = new Intent();
       intent.setAction(ACTION_EXPANDED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       // The expanded playlist becomes the current one before the broadcast goes out, and its id
       // is sent.
       currentPlaylist = expanded;
       intent.putExtra(Audio253558_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
       sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, not the field, so any component with a context can
     * use them.
     */
    static boolean isExpanding(ContextWrapper context)
    {
       return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
       final PlaylistStatus current = getStatus(context);
       return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
       final PlaylistStatus current = getStatus(context);
       return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
}
