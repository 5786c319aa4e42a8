/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground and hands the TrackInfo to
 * the callback on the UI thread in onPostExecute. A source the retriever cannot read gives
 * TrackInfo.empty() instead.
 */
package com.mivorio.dev698257.app729053;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a file or a URL off the UI thread.
 */
public final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements MetadataSource {
    private final MetadataCallback callback;

    public FileInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Sources with an http or https scheme use the overload that takes a header map, here
            // an empty one; anything else is treated as a local path.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            // The artist falls back to the album artist tag when the artist tag is missing.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Failures of release() are swallowed so they cannot replace the result already
            // returned or the empty info.
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException e) {
                // Already released.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onMetadataLoaded(info);
    }
}
