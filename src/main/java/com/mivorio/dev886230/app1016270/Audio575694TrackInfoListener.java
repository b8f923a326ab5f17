package com.mivorio.dev886230.app1016270;

final class Audio575694TrackInfoListener implements TrackInfoListener {
    final Audio575694 this$0;
    final AudioItem val$item;

    Audio575694TrackInfoListener(Audio575694 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    /**
     * Swaps dialog 3 for dialog 2 with track details. A null trackInfo blanks artist, album and
     * year. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
