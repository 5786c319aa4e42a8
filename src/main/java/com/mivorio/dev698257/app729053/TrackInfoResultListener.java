/*
 * Listener for a metadata fetch that passes a result straight to audio.showTrackInfo together with
 * the item. Errors only record the failing URL for two error types, and nothing is shown to the
 * user here.
 */
package com.mivorio.dev698257.app729053;

final class TrackInfoResultListener implements MetadataFetchTask.OnResultListener {

    final Audio253549 audio;
    final AudioItem item;
    
    TrackInfoResultListener(Audio253549 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Remember the URL that failed with one of these two error types.
        switch (errorType) {
        case MetadataFetchTask.ERROR_UNPARSABLE:
        case MetadataFetchTask.ERROR_CONNECTION:
            audio.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
    
}
