/*
 * Runs playlist work one request at a time on a worker thread: LOAD reads a saved playlist, EXPAND
 * builds a larger playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is sent as a broadcast. setStatus keeps the status in a
 * field and also commits it to SharedPreferences, so the static helpers can read it from other
 * components. A loaded or expanded playlist goes into a static field shared by the whole process,
 * and EXPAND works from that field, so it needs an earlier LOAD or setCurrentPlaylist. CANCEL is
 * handled in onStartCommand and ignored by onHandleIntent.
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

public class Audio253551_PlaylistManager
  extends IntentService
{
  /**
   * Static so it outlives each service instance; it changes only through setCurrentPlaylist, which
   * a successful LOAD or EXPAND also calls.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * this class never sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy cancel it from the main thread while the worker
   * may still be using it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status; setStatus keeps it in step with the persisted value that
   * getStatus reads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio253551_PlaylistManager()
  {
    super("Audio253551_PlaylistManager");
  }
  
  /**
   * Adds the current status name so receivers can tell which failure happened; the file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager", Context.MODE_PRIVATE);
    // If no status has ever been committed, the result is UNKNOWN.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return current == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns a playlist only when the load finished without being cancelled or stopped and the
   * saved data is young enough; otherwise it returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING, or leaves LOADING in place if the load was cancelled or stopped.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before the load, so time spent loading is not counted in the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isStopped()))
        {
          long age = now - this.loader.timestamp;
          // A saved playlist older than maxAgeMillis (or dated in the future) is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus an
   * error broadcast; only a successful save returns early with a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // While the status is SAVING, onDestroy leaves the loader running, so a write in progress is
      // not cut short.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Uses commit rather than apply, so the write finishes before the next step and getStatus called
   * right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // Marks a pending or running load as cancelled during shutdown, except when saving.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
        // If no max age is given, the default is 86400000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // A cancel flag, a cancelled loader or a cancelled expander gives CANCELLED_LOADING
          // instead of a result.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // The status extra carries the reason nothing was loaded, for example STALE or
              // NOT_FOUND.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          // A null or empty file name never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();
        if (current != null)
        {
          // The id is saved so that the error broadcasts further down can name the playlist.
          String playlistId = current.id;
          // Resource ids default to 0, which getStringArray rejects, so a missing id is reported
          // as ERROR_EXPANDING.
          int filesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name still passes this check, because "".equals(null) is false;
          // savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          // A CANCEL that arrives before expansion starts ends the request here with no expander
          // created.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            // All four resource arrays are needed; if any id is missing, expanded is null and the
            // result is ERROR_EXPANDING.
            if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0)
            {
              this.expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (this.expander != null)
              {
                // The four arrays go to addTracks together, and the id, title, author, image, link
                // and description are carried over from the current playlist.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = current.author;
                this.expander.imageUrl = current.imageUrl;
                this.expander.link = current.link;
                this.expander.description = current.description;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel during expansion takes priority over a built result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast, so receivers
              // that call getCurrentPlaylist see it.
              setCurrentPlaylist(expanded);
              expandedIntent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // Saving comes after the EXPANDED broadcast and then changes the status to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // If there is no current playlist, this ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // Cancelling is done in onStartCommand
        "com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev698257.app729053.Audio253551.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
