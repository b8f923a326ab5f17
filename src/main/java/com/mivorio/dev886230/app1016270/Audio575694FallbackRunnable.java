package com.mivorio.dev886230.app1016270;

final class Audio575694FallbackRunnable implements Runnable {
    final Audio575694 this$0;
    final AudioItem val$item;

    Audio575694FallbackRunnable(Audio575694 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description, other fields blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
