package com.mivorio.dev698257.app729053;

/**
 * Shows track info using only the item's own title and description, with all looked-up fields
 * blank.
 */
final class Audio253556_ShowTrackInfoRunnable implements Runnable {

	final Audio253556 this$0;
	final AudioItem val$item;
	
	Audio253556_ShowTrackInfoRunnable(Audio253556 aaudio, AudioItem audioitem) {
		super();
		this$0 = aaudio;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.getSavedShuffleMode();
		this$0.trackInfoTitle = val$item.title;
		// Each field is cleared so that no details from a previous track remain.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
