/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * and keeps the result in a static playlist that other components read through getPlaylist. LOAD
 * reads a saved file and turns it down as STALE when it is older than a maximum age. EXPAND
 * rebuilds the current playlist from four resource string arrays and can save it afterwards, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving checks work
 * without a service instance. Each outcome is announced by a broadcast, and CANCEL is handled in
 * onStartCommand before it is queued, so it can flag work that is already running.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads a Playlist object that has been
 * saved to a file, expands the current playlist from resource arrays, and optionally
 * saves it to a file.
 */
public class Audio253550_PlaylistManager extends IntentService {
	/**
	 * Shared by the static accessors and every instance. Only a successful load or expansion, or
	 * setPlaylist, replaces it, so a failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on
     * another thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL request and checked after LOAD and during EXPAND; nothing in this class
     * clears it once it is set.
     */
    private volatile boolean cancelled;

    public Audio253550_PlaylistManager() {
		super("Audio253550_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

    /**
     * Returns a playlist only when the file was read without cancellation or stop and is fresh
     * enough. On cancellation or stop it returns null and leaves the status as the caller set it.
     * On failure it returns null with NOT_FOUND, STALE or ERROR_LOADING recorded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
            try {
				// The time is taken before the read, so the time the load itself takes does not
				// count toward the file's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this,filename);
                if (playlistLoader.isCancelled()) {
                } else if (!playlistLoader.isStopped()) {
					long age = currentTime - playlistLoader.timestamp;
					// A maximum age of zero or less turns the check off. A negative age means the
					// saved timestamp is ahead of the clock, and that is treated as stale too.
					// Example: with the default of 86,400,000 ms, a file saved 25 hours earlier
					// has an age of 90,000,000 ms and is rejected.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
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

	/**
	 * Reads the value that setStatus stores under STATUS and returns UNKNOWN when nothing has been
	 * stored yet. The stored string is an enum constant's name, which valueOf turns back into the
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Succeeds only for a non-null playlist and a non-empty filename. A missing argument and an
     * IOException both end in ERROR_SAVING and an error broadcast. The success path returns early,
     * so those error steps are skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;
        if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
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
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows, and receivers that call getStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String expanderKey) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
		}
		if (expanderKey != null) {
			intent.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", expanderKey);
		}
		sendBroadcast(intent);
    }

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// Also true during EXPANDING, since an expansion ends with a save when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled; in any other status a
		// running loader is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

        super.onDestroy();
    }

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one {@link Intent} is processed at a time, but the processing happens
     * on a worker thread that runs independently from other application logic.
     */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
			if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
				// Without this extra the maximum age is 24*60*60*1000 = 86,400,000 ms, one day. A
				// caller can pass zero to accept a file of any age.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals discards the result, and the request
					// then ends as CANCELLED_LOADING with an error broadcast.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before sendBroadcast, so receivers
								// of PLAYLIST_LOADED can fetch it through getPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
                    		}
						} else {
							// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader stopped early.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
            } else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on the playlist already held from an earlier LOAD or setPlaylist.
				// When there is none, the request ends as ERROR_EXPANDING with no playlist id.
				Playlist thePlaylist = currentPlaylist;
				if (thePlaylist != null) {
					String playlistId = thePlaylist.id;
					// Missing resource ids default to 0, which getStringArray rejects, so a missing
					// id is reported as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false :
							intent.getBooleanExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (thePlaylist != null) {
						Resources resources = getResources();
						// Every resource id must be non-zero. Otherwise playlist stays null and
						// the request ends as ERROR_EXPANDING.
						if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
							playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
							if (playlistExpander != null) {
								String[] albumFileNames = resources.getStringArray(filesResId);
								String[] albumTitles = resources.getStringArray(titlesResId);
								String[] albumDescriptions = resources.getStringArray(descriptionsResId);
								String[] albumTrackTypes = resources.getStringArray(trackTypesResId);

								// The volatile field is read once into a local, so every following
								// call uses the same expander.
								Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								playlistExpander.author = thePlaylist.author;
								playlistExpander.description = thePlaylist.description;
								playlistExpander.imageUrl = thePlaylist.imageUrl;
								playlistExpander.link = thePlaylist.link;

								playlist = playlistExpander
										.addTracks(albumFileNames, albumTitles, albumDescriptions, albumTrackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander is reported as
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast and replaces the
						// EXPANDED status with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}

                    } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
            } else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid. Setting it
                // here first means the status reads SAVING even for a request that fails straight
                // away.
                setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev698257.app729053.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued for the worker, so CANCEL takes effect
		// while an earlier request is still being handled. super.onStartCommand still queues the
		// CANCEL intent, and onHandleIntent does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev698257.app729053.Audio253550.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf(); // Cancel
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
