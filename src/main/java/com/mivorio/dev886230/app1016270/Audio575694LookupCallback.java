package com.mivorio.dev886230.app1016270;

/**
 * On error codes -3 and -1 the stream URI is kept in lastHtml. Other codes are ignored.
 */
final class Audio575694LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575694 activity;
    final AudioItem item;

    Audio575694LookupCallback(Audio575694 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackFound(StreamStatus trackInfo) {
        activity.showShoutcastInfo(item, trackInfo);
    }

    @Override
    public final void onStatus(String uri, int code) {
        if (code == -3 || code == -1) {
            activity.lastHtml = uri;
        }
    }
}
