/*
 * Declares a key-based store of CacheItem entries with typed setters and getters, existence and
 * expiry checks, and a last-key query. A listener set through setListener receives a key and its
 * CacheItemState.
 */
package com.mivorio.dev698257.app729053;

public interface ItemCache {
    public interface ItemListener {
        void onItemChanged(String key, CacheItem.CacheItemState state);
    }

    CacheItem getItem(String key);

    String getLastKey();

    void setListener(ItemListener listener);

    void putInt(String key, int value);

    void putItemWithFlags(String key, int flags, CacheItem.CacheItemState state);

    void putItem(String key, CacheItem.CacheItemState state);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    boolean contains(String key);

    boolean isExpired(String key);

    CacheItem.CacheItemState getItemType(String key);

    String getString(String key);

    String getName(String key);

    String getLabel(String key);
}
