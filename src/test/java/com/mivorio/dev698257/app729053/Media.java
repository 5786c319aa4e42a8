package com.mivorio.dev698257.app729053;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Tells Robolectric's media classes about the test's media, as Robolectric asks. */
final class Media {
    private Media() {
    }

    /** Asset slices are told apart by where they start in the app's package. */
    static DataSource asset(String path) throws IOException {
        // The transform keys a descriptor by its start offset alone, so the same asset opened
        // again later by the app maps to the same DataSource and finds the metadata added for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            // The DataSource is built while the descriptor is still open; only the start offset
            // goes into its key.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Background work of AsyncTasks runs at once; their results wait for the main looper. */
    static void runTasksAtOnce() {
        // Runnable::run does the background work on the calling thread, inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }
}
