package com.mivorio.dev698257.app729053;

/**
 * Told the tags a metadata task read.
 */
public interface MetadataCallback {
    /**
     * Called once a task has read the tags.
     */
    void onMetadataLoaded(TrackInfo trackInfo);
}
