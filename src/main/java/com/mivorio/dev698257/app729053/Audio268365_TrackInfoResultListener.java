/*
 * Listener for a metadata fetch: a result is handed, together with the item captured at
 * construction, to the activity's showTrackInfo, while an error only records the returned text for
 * some error codes.
 */
package com.mivorio.dev698257.app729053;

final class Audio268365_TrackInfoResultListener
implements MetadataFetchTask.OnResultListener {
    final Audio268365 activity;
    final AudioItem item;

    Audio268365_TrackInfoResultListener(Audio268365 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // Pairing the result with the stored item tells the activity which track the metadata
        // belongs to.
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String text, int error) {
        // Only connection and parse errors keep the returned text in lastBadHtml; any other code is
        // ignored.
        switch (error) {
            case MetadataFetchTask.ERROR_CONNECTION: 
            case MetadataFetchTask.ERROR_UNPARSABLE: {
                this.activity.lastBadHtml = text;
                break;
            }
        }
    }
}
