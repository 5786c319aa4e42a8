package com.mivorio.dev698257.app729053;

/**
 * What a playlist manager is doing or last did; kept in its preferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each end in a success state, an error state or a cancelled
     * state.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
