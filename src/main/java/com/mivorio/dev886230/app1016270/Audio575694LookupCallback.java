package com.mivorio.dev886230.app1016270;

/**
 * On error codes -3 and -1 the response text is kept in lastHtml. Other codes are ignored.
 */
final class Audio575694LookupCallback implements TrackInfoLoader.TrackCallback {
    final Audio575694 this$0;
    final AudioItem val$item;

    Audio575694LookupCallback(Audio575694 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        this$0.loadTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String response, int code) {
        if (code == -3 || code == -1) {
            this$0.lastHtml = response;
        }
    }
}
