/*
 * Holds one Entry per source URI in a LinkedHashMap guarded by the map's own lock. Setters create
 * entries on demand, while getters return defaults for unknown keys without adding them. The map
 * crosses intents and files as one JSON string, written by toJson and read back by fromJson. State
 * changes are reported to an optional listener.
 */
package com.mivorio.dev698257.app729053;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev698257.app729053.CacheItem.CacheItemState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, by source URI: each with its state, whether its downloaded file
 * is kept, the path of that file and an int value (flags or a position). Downloads go into one
 * folder, the map's last key.
 */
public final class AudioCacheMap implements ItemCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The field defaults are what a key gets the first time any setter touches it: NONE, not kept,
     * empty path, value 0.
     */
    private static final class Entry {
        CacheItemState state = CacheItemState.NONE;
        boolean kept;
        String path = "";
        int value;
    }

    /**
     * Iteration follows insertion order, so toJson writes keys in the order they were first set.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * The listener hears only state changes from putItem and putItemWithFlags, not path, kept or
     * value changes.
     */
    private ItemListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every caller either holds the lock or, in fromJson, works on a map not yet shared.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        // An unknown key gives CacheItem.empty() and is not added. Reads such as this and contains
        // never grow the map.
        return entry != null ? new CacheItem(entry.state, entry.kept) : CacheItem.empty();
    }

    /** The folder downloads go into. */
    @Override
    public String getLastKey() {
        // The folder is worked out on each call, inside the public Music directory, and is not
        // stored among the entries.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "com.mivorio.dev698257.app729053").getPath();
    }

    @Override
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void putInt(String key, int value) {
        entry(key).value = value;
    }

    @Override
    public void putItemWithFlags(String key, int flags, CacheItemState state) {
        // Flags and state are written under two separate locks. Another thread can briefly see the
        // new flags with the old state.
        synchronized (this) {
            entry(key).value = flags;
        }
        putItem(key, state);
    }

    @Override
    public void putItem(String key, CacheItemState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener is called after the lock is released, so its work does not block other
        // threads' access to the map.
        if (listener != null) {
            listener.onItemChanged(key, state);
        }
    }

    @Override
    public synchronized void putString(String key, String value) {
        entry(key).path = value;
    }

    /** Whether the entry's downloaded file is kept. */
    @Override
    public synchronized void putBoolean(String key, boolean value) {
        entry(key).kept = value;
    }

    @Override
    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** Whether the entry's downloaded file is kept, so that it may be reused or deleted. */
    @Override
    public synchronized boolean isExpired(String key) {
        Entry entry = entries.get(key);
        // An unknown key reads as false.
        return entry != null && entry.kept;
    }

    @Override
    public synchronized CacheItemState getItemType(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.state : CacheItemState.NONE;
    }

    /** The path of the entry's file. */
    @Override
    public synchronized String getString(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.path : "";
    }

    /** The file name a download of the URI gets. */
    @Override
    public String getName(String key) {
        // Called with no content disposition and no MIME type, so the name comes from the URI
        // alone.
        return URLUtil.guessFileName(key, null, null);
    }

    /** Where a download of the URI goes. */
    @Override
    public String getLabel(String key) {
        // A download's full path is the folder from getLastKey joined with the name from getName.
        return new File(getLastKey(), getName(key)).getPath();
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            // Each entry becomes an object with state, kept, path and value. The state is stored
            // by enum name so that fromJson's valueOf can read it back.
            json.put(e.getKey(), new JSONObject().put("state", e.getValue().state.name())
                    .put("kept", e.getValue().kept).put("path", e.getValue().path).put("value", e.getValue().value));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject e = json.getJSONObject(key);
            Entry entry = map.entry(key);
            // A missing field throws JSONException. A state name not in CacheItemState throws
            // IllegalArgumentException, which AudioCacheLoader catches.
            entry.state = CacheItemState.valueOf(e.getString("state"));
            entry.kept = e.getBoolean("kept");
            entry.path = e.getString("path");
            entry.value = e.getInt("value");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map is written as one JSON string. writeToParcel cannot throw checked
            // exceptions, so the JSONException is rethrown unchecked.
            out.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reading reverses writeToParcel exactly. A bad state name passes through as
                // IllegalArgumentException.
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
