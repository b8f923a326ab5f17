/*
 * Relays a MetadataFetchTask's callbacks to the activity. A status report may store its uri in
 * lastBadHtml, and a found track goes, together with the AudioItem given at construction, to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575693LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575693 activity;
    final AudioItem item;

    Audio575693LookupCallback(Audio575693 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String uri, int code) {
        // Only statuses -3 and -1 keep the uri; any other status leaves lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = uri;
        }
    }

    @Override
    public final void onTrackFound(StreamStatus trackInfo) {
        // The StreamStatus is handed on as received; how it is displayed is left to showTrackInfo.
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
