/*
 * Runs an Android service that tracks audio downloads in an item cache and reports every change as
 * a broadcast. Requests come in through onStartCommand or a bound caller. download hands the work
 * to FileDownloader, and FileDownloaderReceiver turns that service's broadcasts into state changes
 * and AudioCache.broadcast.* broadcasts. Saving and loading the cache are handed to
 * AudioCacheSaver and AudioCacheLoader, whose results come back through the other two receivers.
 * switchCache chains a save of the loaded file before a load of the new one by way of pendingFile.
 * The ItemCache methods forward to whichever map is current, and fall back to defaults once
 * onDestroy has set it to null.
 */
package com.mivorio.dev698257.app729053;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev698257.app729053.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements ItemCache {

	/**
	 * External listener, called after the STATUS_CHANGE broadcast by both internal cache listeners
	 * (the one from onCreate and the one attached after a load).
	 */
	private ItemCache.ItemListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file that was last loaded successfully. While it is empty, switchCache
	 * loads directly instead of saving first, and onDestroy saves nothing.
	 */
	private String loadedFile = "";
	// cache file to load once the current cache has been saved
	private String pendingFile = "";
	/**
	 * Saver broadcasts are acted on only when their filename matches this, so results for other or
	 * superseded saves are ignored.
	 */
	private String savingFile;
	private boolean saving;
	/**
	 * Plays the same matching role for loader broadcasts as savingFile does for the saver.
	 */
	private String loadingFile;
	private boolean loading;
	/**
	 * Replaced by the map parcelled in a LOADED broadcast and nulled in onDestroy, which is why
	 * each delegating method checks it for null.
	 */
	private ItemCache cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	/**
	 * Ignores a URI the cache does not already contain, so downloads started outside this
	 * service's cache leave its state alone.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev698257.app729053.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	String from_uri = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
	        	if (from_uri != null && from_uri.length() > 0) {
		        	if (cache.contains(from_uri)) {
		        		String to_path = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.TO_PATH");
		        		cache.putItem(from_uri, CacheItemState.DOWNLOADING);
		        		sendDownloadingBroadcast(from_uri, to_path);
		        	}
	        	}
	        }
	        
	        if ("com.mivorio.dev698257.app729053.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	String from_uri = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
	        	if (from_uri != null && from_uri.length() > 0) {
		        	if (cache.contains(from_uri)) {
		        		String to_path = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.TO_PATH");
		        		
		        		// The flag is set true here and cleared to false in deleteDownload, so it
		        		// follows whether the downloaded file is on disk.
		        		cache.putBoolean(from_uri, true);
		        		cache.putItem(from_uri, CacheItemState.DOWNLOADED);
		        		
		        		// Passes through the AUTOPLAY value that download put on the downloader
		        		// intent.
		        		boolean autoplay = intent.getBooleanExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
	
		        		sendDownloadedBroadcast(from_uri, to_path, autoplay);
		        	}
	        	}
	        }
	        else if ("com.mivorio.dev698257.app729053.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String from_uri = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
	        	if (from_uri != null && from_uri.length() > 0) {
		        	if (cache.contains(from_uri)) {
		        		cache.putItem(from_uri, CacheItemState.CANCELLED);
		        	}
	        	}
	        }
	        else if ("com.mivorio.dev698257.app729053.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String from_uri = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
	        	if (from_uri != null && from_uri.length() > 0) {
		        	if (cache.contains(from_uri)) {
		        		cache.putItem(from_uri, CacheItemState.ERROR);
		        		String error_message = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE");
	        			if (error_message != null && error_message.length() > 0) {
	        				// the error message is passed on in the file extra
	        				sendErrorBroadcast(error_message);
	        			}
	        			else {
	        				// With no message, the FILE extra goes out as an empty string.
	        				sendErrorBroadcast();
	        			}
		        	}
	        	}
	        }
	    }
	}

	/**
	 * The SAVED, CANCELLED and ERROR outcomes all end the save the same way and then start any
	 * pending load, so a switchCache request goes ahead even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
	        	// Clearing savingFile lets a later save of the same name pass the duplicate check
	        	// in startSaving.
	        	if (filename != null && filename.equals(savingFile)) {
	        		sendSavedCacheBroadcast(filename);
	        		saving = false;
	        		savingFile = "";
	        		if (pendingFile != null && pendingFile.length() > 0) {
	        			loadCache(pendingFile);
	        			pendingFile = "";
	        		}
	        	}
	        }
	        else if ("com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFile)) {
	        		sendCancelledBroadcast(filename);
	        		saving = false;
	        		savingFile = "";
	        		if (pendingFile != null && pendingFile.length() > 0) {
	        			loadCache(pendingFile);
	        			pendingFile = "";
	        		}
	        	}
	        }
	        else if ("com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFile)) {
		        	sendErrorBroadcast();
	        		saving = false;
	        		savingFile = "";
	        		if (pendingFile != null && pendingFile.length() > 0) {
	        			loadCache(pendingFile);
	        			pendingFile = "";
	        		}
	        	}
	        }
	    }
	}

	/**
	 * Only LOADED changes loadedFile or the cache, so after CANCELLED or ERROR the previously
	 * loaded map stays active.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
	        	if (filename != null && filename.equals(loadingFile)) {
	        		loadedFile = filename;
	        		// If the extra is absent, cache becomes null, and the delegating methods then
	        		// return their defaults until another load succeeds.
	        		cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev698257.app729053.extra.AUDIO_CACHE");
	        		if (filename.equals(pendingFile))
	        			pendingFile = "";
	        		// The listener is attached again because the loaded map is a different object
	        		// from the one onCreate registered on.
	        		cache.setListener(new ItemCache.ItemListener() {
						@Override
						public void onItemChanged(String filename, CacheItemState item) {
							sendStatusBroadcast(filename, item);
							if (listener != null)
								listener.onItemChanged(filename, item);
						}
	        		});
	        		// Sent only after loadedFile and the listener are set, so a receiver reacting
	        		// to LOADED already sees the new cache.
	        		sendLoadedCacheBroadcast(filename);
	        		loading = false;
	        		loadingFile = "";
	        	}
	        }
	        else if ("com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
	        	if (filename != null && filename.equals(loadingFile)) {
	        		sendCancelledBroadcast(filename);
	        		loading = false;
	        		loadingFile = "";
	        	}
	        }
	        else if ("com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
	        	if (filename != null && filename.equals(loadingFile)) {
		        	sendErrorBroadcast();
	        		loading = false;
	        		loadingFile = "";
	        	}
	        }
	    }
	}
	
	/**
	 * Parcels the whole current map and the target name into an intent for AudioCacheSaver. Null
	 * or empty names, a null cache, and a name already being saved are rejected. Example: two
	 * calls with "a.dat" before SAVED arrives start only one save. A call with "b.dat" replaces
	 * savingFile, so the result of the "a.dat" save is then ignored.
	 */
	private void startSaving(String file) {
		boolean ok = file != null;
		if (ok)
			ok = file.length() > 0;
		ok = ok && cache != null;
		if (ok)
			ok = !(file.equals(savingFile));
		
		if (ok) {
			Intent saver = new Intent(this, AudioCacheSaver.class);
			// The cast requires the current cache to be an AudioCacheMap.
			saver.putExtra("com.mivorio.dev698257.app729053.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saver.putExtra("com.mivorio.dev698257.app729053.extra.FILENAME", file);
			saving = true;
			savingFile = file;
			startService(saver);
		}
	}

	/**
	 * Sends only the filename. The loaded map comes back in the LOADED broadcast. Once cache is
	 * null after onDestroy, requests are dropped.
	 */
	final void loadCache(String file) {
		boolean ok = file != null;
		if (ok)
			ok = file.length() > 0;
		ok = ok && cache != null;
		if (ok)
			ok = !(file.equals(loadingFile));
		
		if (ok) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.mivorio.dev698257.app729053.extra.FILENAME", file);
			loading = true;
			loadingFile = file;
			startService(loader);
			// Clears a pending switch that this load already satisfies.
			if (file.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	// Saves the current cache first when another cache file is already loaded.
	public final void switchCache(String file) {
		// file must not be null, because length() is called on it directly. Example: with "a.dat"
		// loaded, switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat". Any saver
		// result for "a.dat" then loads "b.dat". Asking for the file already loaded cancels a
		// pending switch.
		if (file.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0)
				loadCache(file);
			else if (!(file.equals(loadedFile))) {
				pendingFile = file;
				startSaving(loadedFile);
			}
			else
				pendingFile = "";
		}
	}
	
	/**
	 * Sends a CANCEL request only for an item in the DOWNLOADING state; items in any other state
	 * are left as they are. The cached state changes later, when FileDownloader broadcasts
	 * CANCELLED.
	 */
	public final void cancelDownload(String fromItem) {
		boolean ok = cache != null;
		if (ok)
			ok = fromItem != null;
		if (ok)
			ok = fromItem.length() > 0;
		
		if (ok) {
			CacheItemState item = cache.getItemType(fromItem);
			if (item != CacheItemState.QUEUED) {
				if (item == CacheItemState.DOWNLOADING) {
					Context context = getApplicationContext();
					Intent intent = new Intent(context, FileDownloader.class);
					intent.setAction("com.mivorio.dev698257.app729053.FileDownloader.action.CANCEL");
					intent.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromItem);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns whether the preconditions held (cache present, non-empty URI, storage available,
	 * isExpired true), not whether the file was deleted. The deletion result arrives later as a
	 * DELETED or ERROR broadcast. An empty stored path changes nothing, yet still returns true. A
	 * path whose file is already gone resets the item to READY with no DELETED broadcast.
	 */
	public final boolean deleteDownload(final String fromURI) {
		boolean ok = cache != null;
		if (ok)
			ok = fromURI != null;
		ok = ok && fromURI.length() > 0;
		ok = ok && CacheSettings.isStorageAvailable();
		ok = ok && cache.isExpired(fromURI);

		if (ok) {
			final String path = cache.getString(fromURI);
			boolean hasPath = path != null;
			if (hasPath)
				hasPath = path.length() > 0;
			if (hasPath) {
				File f = new File(path);
				if (f.exists()) {
					// The item is reset to READY only in the success branch, so a failed deletion
					// leaves its state as it was.
					FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						@Override
						public void onDeleted(boolean result) {
							if (result) {
								cache.putBoolean(fromURI, false);
								cache.putItem(fromURI, CacheItemState.READY);
								sendDeletedBroadcast(fromURI, path);
							}
							else {
								// This is Context.getString(int, Object...), which formats a
								// string resource with the path. It is not this class's cache
								// lookup getString(String).
								String message = getString(R.string.unable_to_delete_file, path);
								sendErrorBroadcast(message, fromURI);
							}
						}
					});
					fileTask.execute(path);
				}
				else {
					cache.putBoolean(fromURI, false);
					cache.putItem(fromURI, CacheItemState.READY);
				}
			}
		}
		
		return ok;
	}

	/**
	 * The three error overloads share one action. They differ only in whether FILE is empty and
	 * whether ERROR_MESSAGE is present.
	 */
	final void sendErrorBroadcast() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.ERROR");
	 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	final void sendErrorBroadcast(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.ERROR");
	 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FILE", file);
		sendBroadcast(broadcast);
	}

	final void sendErrorBroadcast(String message, String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.ERROR");
	 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FILE", file);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
	}

	/**
	 * The argument goes into the FILENAME extra, and the callers pass the cache file name.
	 */
	final void sendCancelledBroadcast(String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.CANCELLED");
	 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FILENAME", message);
		sendBroadcast(broadcast);
	}

	final void sendLoadedCacheBroadcast(String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.LOADED");
	 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FILENAME", message);
		sendBroadcast(broadcast);
	}

	final void sendSavedCacheBroadcast(String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.SAVED");
	 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FILENAME", message);
		sendBroadcast(broadcast);
	}

	final void sendDownloadingBroadcast(String fromURI, String toPath) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.DOWNLOADING");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromURI);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", toPath);
	    sendBroadcast(broadcast);
	}

	final void sendDownloadedBroadcast(String fromURI, String toPath, boolean autoplay) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.DOWNLOADED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromURI);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", toPath);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", autoplay);
	    sendBroadcast(broadcast);
	}

	/**
	 * Carries the same three extras as DOWNLOADED, but uses its own action.
	 */
	final void sendAlreadyInCacheBroadcast(String fromURI, String toPath, boolean autoplay) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.ALREADY_IN_CACHE");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromURI);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", toPath);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", autoplay);
	    sendBroadcast(broadcast);
	}

	final void sendDeletedBroadcast(String fromURI, String toPath) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.DELETED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromURI);
		broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", toPath);
	    sendBroadcast(broadcast);
	}

	/**
	 * Each ItemCache method from here on forwards to cache, and does nothing or returns a default
	 * ("" , CacheItem.empty(), false, NONE) while cache is null.
	 */
	@Override
	public final void putInt(String name, int item) {
		if (cache != null)
			cache.putInt(name, item);
	}

	@Override
	public final void putItemWithFlags(String name, int item, CacheItemState flags) {
		if (cache != null)
			cache.putItemWithFlags(name, item, flags);
	}

	@Override
	public final String getLastKey() {
		return cache != null ? cache.getLastKey() : "";
	}

	@Override
	public final void putItem(String name, CacheItemState item) {
		if (cache != null)
			cache.putItem(name, item);
	}

	@Override
	public final void putString(String name, String item) {
		if (cache != null)
			cache.putString(name, item);
	}

	@Override
	public final CacheItem getItem(String name) {
		return cache != null ? cache.getItem(name) : CacheItem.empty();	
	}

	@Override
	public final void putBoolean(String name, boolean item) {
		if (cache != null)
			cache.putBoolean(name, item);	
	}

	@Override
	public final boolean contains(String name) {
		return cache != null ? cache.contains(name) : false;
	}

	/**
	 * Returns true when either the existing-file shortcut fires or a downloader is started, and
	 * false otherwise. Example: when overwrite is false, isExpired is true and the stored path
	 * exists, the item becomes READY and ALREADY_IN_CACHE is sent without checking storage. Any
	 * other case needs available storage.
	 */
	public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
		boolean ok = cache != null;
		if (ok)
			ok = fromURI != null;
		ok = ok && fromURI.length() > 0;
		if (ok) {
		    if (!overwrite && cache.isExpired(fromURI)) {
		    	String filename = cache.getString(fromURI);
		        File f = new File(filename);
		        boolean exists = f.exists();
		        if (exists) {
		        	cache.putItem(fromURI, CacheItemState.READY);
		        	sendAlreadyInCacheBroadcast(fromURI, filename, autoplay);
		        	return true;
		        }
		    }

			ok = CacheSettings.isStorageAvailable();
			if (ok) {
			    cache.putItem(fromURI, CacheItemState.QUEUED);
			    
		        // getLastKey is used as a directory path and created before the downloader writes
		        // into it.
		        File f = new File(cache.getLastKey());
		        f.mkdirs();

		        String label = cache.getLabel(fromURI);
		        // The label becomes the item's stored string, and the TO_PATH extra is then read
		        // back from that string.
		        cache.putString(fromURI, label);
		        
		        Intent downloader = new Intent(this, FileDownloader.class);
		        downloader.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromURI);
		        downloader.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", cache.getString(fromURI));
		        downloader.putExtra("com.mivorio.dev698257.app729053.extra.ACCEPT_HEADER", "audio/*");
		        downloader.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", autoplay);
		        // The downloader is always told not to overwrite. The overwrite argument only
		        // decides whether the existing-file shortcut above is tried.
		        downloader.putExtra("com.mivorio.dev698257.app729053.extra.OVERWRITE", false);
		        ArrayList<String> list = new ArrayList<String>();
		        list.add("text/html");
		        downloader.putStringArrayListExtra("com.mivorio.dev698257.app729053.extra.UNACCEPTABLE_MIME_TYPES", list);
		        startService(downloader);
		        return true;
			}
		}
		
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public void onCreate() {
		// Replaces a null map or the shared EMPTY map with a fresh one before attaching this
		// service's listener to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new ItemCache.ItemListener() {
			@Override
			public void onItemChanged(String uri, CacheItemState item) {
				sendStatusBroadcast(uri, item);
				if (listener != null)
					listener.onItemChanged(uri, item);
			}
		});
		// Each receiver is registered only while its field is null, so the same receiver is not
		// registered twice. onDestroy nulls the fields again.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev698257.app729053.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null)
	        	registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, saverFilter);
	    		// Resets the save state, since no saver broadcast could have been received before
	    		// registration.
	    		saving = false;
	    		savingFile = "";
	        }
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, loaderFilter);
	    		loading = false;
	    		loadingFile = "";
	        }
		}
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * The receivers are unregistered before startSaving, so the result of this final save is never
	 * handled here. cache is nulled only after the save, because startSaving rejects a null cache.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
    		saving = false;
    		savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
    		loading = false;
    		loadingFile = "";
		}
		startSaving(loadedFile);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing action throws here, so every start intent must carry one of the actions below.
		String action = intent.getAction();
		// START and SET_ITEM only make sure the service is running; their branches do nothing.
		if (action.equals("com.mivorio.dev698257.app729053.AudioCache.action.START")) {
			
		}
		else if (action.equals("com.mivorio.dev698257.app729053.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev698257.app729053_cache.dat";
			startSaving(filename);
		}
		else if (action.equals("com.mivorio.dev698257.app729053.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev698257.app729053_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev698257.app729053.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.mivorio.dev698257.app729053.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev698257.app729053.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
			download(fromURI, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev698257.app729053.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
			deleteDownload(fromURI);
		}
		// The system does not recreate the service after killing it, so unfinished downloads or
		// saves are not resumed by a restart.
		return START_NOT_STICKY;
	}

	final void sendStatusBroadcast(String file, CacheItemState state) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev698257.app729053.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name string, so receivers compare names rather than
		// ordinals.
		intent.putExtra("com.mivorio.dev698257.app729053.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev698257.app729053.extra.FILE", file);
		sendBroadcast(intent);
	}

	@Override
	public final boolean isExpired(String name) {
		return cache != null ? cache.isExpired(name) : false;
	}

	@Override
	public final CacheItemState getItemType(String name) {
		return cache != null ? cache.getItemType(name) : CacheItemState.NONE;
	}

	@Override
	public final String getString(String name) {
		return cache != null ? cache.getString(name) : "";
	}

	@Override
	public final String getName(String name) {
		return cache != null ? cache.getName(name) : "";
	}

	@Override
	public final String getLabel(String name) {
		return cache != null ? cache.getLabel(name) : "";
	}

	@Override
	public final void setListener(ItemListener itemListener) {
		listener = itemListener;
	}
}
