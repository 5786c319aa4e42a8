package com.mivorio.dev698257.app729053;

/**
 * Passes fetched track info to the screen, and keeps the received text for two error codes.
 */
final class TrackInfoResultListener implements MetadataFetchTask.OnResultListener {
    final Audio253558 audio;
    final AudioItem item;

	TrackInfoResultListener(Audio253558 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only these two error codes keep the received text
		switch (reason) {
		// Any other reason code leaves lastBadHtml unchanged.
		case -3:
		case -1:
            audio.lastBadHtml = html;
			break;
		}
	}
}
