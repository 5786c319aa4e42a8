package com.mivorio.dev698257.app729053;

/**
 * Receives the result of a metadata fetch for one audio item and passes it on to the owning
 * activity.
 */
final class Audio253556_TrackInfoResultListener implements MetadataFetchTask.OnResultListener {
	
	final Audio253556 owner;
	final AudioItem item;
	
	Audio253556_TrackInfoResultListener(Audio253556 context, AudioItem audioitem) {
		owner = context;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 audioresult)
    {
		owner.showTrackInfo(item, audioresult);
    }

	@Override
    public final void onError(String text, int error) {
    	// Only connection and parse errors keep the returned text in lastBadHtml; others are ignored.
    	switch (error) {
		// There is no default label, so any other code matches nothing and leaves lastBadHtml
		// unchanged.
		case MetadataFetchTask.ERROR_UNPARSABLE:
		case MetadataFetchTask.ERROR_CONNECTION:
	    	owner.lastBadHtml = text;
			break;
		}
    }
	
}
