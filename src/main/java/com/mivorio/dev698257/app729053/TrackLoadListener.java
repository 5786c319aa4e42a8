package com.mivorio.dev698257.app729053;

/**
 * Shows the track info when a result arrives and keeps the details of connection and parse errors.
 */
final class TrackLoadListener implements MetadataFetchTask.OnResultListener {
	final Audio253546 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio253546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		audio.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String detail, int type) {
		// All other error types are ignored.
		switch (type) {
		case MetadataFetchTask.ERROR_UNPARSABLE:
		case MetadataFetchTask.ERROR_CONNECTION:
			audio.lastBadHtml = detail;
			break;
		}
	}
}
