package com.mivorio.dev698257.app729053;

/**
 * Passes a fetch result for one item to its screen. Errors can only update lastBadHtml.
 */
final class Audio253500_TrackInfoResultListener implements MetadataFetchTask.OnResultListener {

    final Audio253500 owner;
    final AudioItem item;

    Audio253500_TrackInfoResultListener(Audio253500 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
       
    @Override
    public final void onResult(TrackInfo2 result) {
    	owner.showTrackInfo(item, result);
    }

    /**
     * Only connection and parse errors keep the error text in lastBadHtml; every other code is
     * ignored and leaves the previous value in place.
     */
    @Override
    public final void onError(String text, int error) {
    	switch (error) {
    	// The position of the default label does not matter: the two case labels below are still
    	// matched first.
    	default:
    		break;

    	case MetadataFetchTask.ERROR_UNPARSABLE:
    	case MetadataFetchTask.ERROR_CONNECTION:
    		owner.lastBadHtml = text;
    		break;

    	}
    }

}
