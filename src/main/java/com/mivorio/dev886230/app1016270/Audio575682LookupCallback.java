package com.mivorio.dev886230.app1016270;

/**
 * Ties one lookup to the activity and item that started it, so the result is applied to that
 * track.
 */
final class Audio575682LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575682 activity;
    final AudioItem item;

    Audio575682LookupCallback(Audio575682 audio575682, AudioItem audioItem) {
        this.activity = audio575682;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String tbCmd, int status) {
        // Only statuses -3 and -1 keep the command text; any other status leaves lastStatusHtml
        // unchanged.
        if (status == -3 || status == -1) {
            this.activity.lastStatusHtml = tbCmd;
        }
    }

    @Override
    public final void onTrackFound(StreamStatus trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
