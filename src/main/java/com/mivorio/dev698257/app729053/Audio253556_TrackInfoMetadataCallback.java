package com.mivorio.dev698257.app729053;

/**
 * Fills the track-info fields from the looked-up details and swaps dialog 3 for dialog 2.
 */
final class Audio253556_TrackInfoMetadataCallback implements MetadataCallback {

	final Audio253556 this$0;
	final AudioItem val$item;
	
	Audio253556_TrackInfoMetadataCallback(Audio253556 context, AudioItem audioItem) {
		super();
		this$0 = context;
		val$item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.trackInfoTitle = this.val$item.title;
		// With no track info, the artist, album and year are cleared, so values from an earlier
		// track are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, because this path never has Shoutcast data.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.refreshList();
		// The flag is set before the dialog is shown, so the dialog is built as track info.
		this$0.showingTrackInfo = true;
		this$0.getSavedShuffleMode();
		this$0.showDialog(2);
	}
	
}
