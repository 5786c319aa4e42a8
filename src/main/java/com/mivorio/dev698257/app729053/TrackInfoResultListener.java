package com.mivorio.dev698257.app729053;

final class TrackInfoResultListener implements TrackInfoFetcher.Callback {

    final Audio253549 audio;
    final AudioItem item;
    
    TrackInfoResultListener(Audio253549 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio253549.access$3100(audio, item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Remember the URL that failed with one of these two error types.
        switch (errorType) {
        case -3:
        case -1:
            audio.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
    
}
