/*
 * Forwards a successful TrackInfo2 result, together with the item given at construction, to the
 * owner's showTrackInfo.
 */
package com.mivorio.dev698257.app729053;

final class Audio253502_TrackInfoResultListener implements MetadataFetchTask.OnResultListener {

    final Audio253502 owner;
    final AudioItem item;

    Audio253502_TrackInfoResultListener(Audio253502 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
       
    @Override
    public final void onResult(TrackInfo2 result) {
    	owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String text, int error) {
    	// Only unparsable and connection errors store the text in lastBadHtml; any other code
    	// leaves the earlier value unchanged.
    	switch (error) {
    	default:
    		break;

    	case MetadataFetchTask.ERROR_UNPARSABLE:
    	case MetadataFetchTask.ERROR_CONNECTION:
    		owner.lastBadHtml = text;
    		break;

    	}
    }

}
