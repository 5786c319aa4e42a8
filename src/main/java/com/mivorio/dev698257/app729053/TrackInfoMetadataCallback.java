package com.mivorio.dev698257.app729053;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Audio253549 audio;
    final AudioItem item;
    
    TrackInfoMetadataCallback(Audio253549 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown, so both never appear together.
        audio.removeDialog(3);
        Audio253549.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";            
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio253549.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio253549.access$5300(audio);
        audio.showDialog(2);
    }
    
}
