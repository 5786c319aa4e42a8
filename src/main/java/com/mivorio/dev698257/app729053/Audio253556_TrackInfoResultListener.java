package com.mivorio.dev698257.app729053;

/**
 * Receives the result of a metadata fetch for one audio item and passes it on to the owning
 * activity.
 */
final class Audio253556_TrackInfoResultListener implements MetadataFetchTask.OnResultListener {
	
	final Audio253556 this$0;
	final AudioItem val$item;
	
	Audio253556_TrackInfoResultListener(Audio253556 context, AudioItem audioitem) {
		super();
		this$0 = context;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 audioresult)
    {
		this$0.showTrackInfo(val$item, audioresult);
    }

	@Override
    public final void onError(String s, int i) {
    	// Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
    	switch (i) {
		case -3:
		case -1:
	    	this$0.lastBadHtml = s;
			break;
		}
    }
	
}
