package com.mivorio.dev886230.app1016270;

/**
 * On error codes -3 and -1 the stream URI is kept in lastHtml. Other codes are ignored.
 */
final class Audio575694LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575694 this$0;
    final AudioItem val$item;

    Audio575694LookupCallback(Audio575694 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackFound(StreamStatus trackInfo) {
        this$0.showShoutcastInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onStatus(String response, int code) {
        if (code == -3 || code == -1) {
            this$0.lastHtml = response;
        }
    }
}
