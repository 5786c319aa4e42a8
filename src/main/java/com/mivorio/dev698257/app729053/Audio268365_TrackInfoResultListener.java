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
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String text, int error) {
        // Only error codes -1 and -3 keep the returned text in lastBadHtml; any other code is
        // ignored.
        switch (error) {
            case -1: 
            case -3: {
                this.activity.lastBadHtml = text;
                break;
            }
        }
    }
}
