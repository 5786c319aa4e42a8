/*
 * Reads tags from an asset file on a background thread and passes a TrackInfo to a
 * MetadataCallback on the main thread. doInBackground hands its parameters to extractMetadata,
 * which builds the result from the title, artist, album, year, duration and genre tags.
 * onPostExecute delivers it unless the task was cancelled or the callback cleared.
 */
package com.mivorio.dev698257.app729053;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask implements MetadataSource {
    private MetadataCallback callback;
    public MetadataTask(MetadataCallback metadataCallback) {
        this.callback = metadataCallback;
    }

    /**
     * Only the first descriptor is read, so the array must have at least one element; a null first
     * element skips straight to TrackInfo.empty().
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... assetFileDescriptorArr) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (assetFileDescriptorArr[0] != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = assetFileDescriptorArr[0];
                // The start offset and length restrict reading to this asset's region of the file,
                // which may also hold other packed assets.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // Falls back to the album artist when no artist is set
                return new TrackInfo.Builder().title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    // Runs after the return value is built, so the retriever is released on
                    // success as well as after an exception.
                    mediaMetadataRetriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null descriptor or after any caught exception, so callers always get a
        // non-null result.
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return extractMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the callback on cancel drops the reference to it.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object data) {
        TrackInfo track = (TrackInfo) data;
        // A cancelled task or a cleared callback means the result is dropped.
        if (!isCancelled() && this.callback != null) {
            this.callback.onMetadataLoaded(track);
        }
    }
}
