package com.mivorio.dev886230.app1016270;

/**
 * Ties one lookup to the activity and item that started it, so the result is applied to that
 * track.
 */
final class Audio575693LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575693 activity;
    final AudioItem item;

    Audio575693LookupCallback(Audio575693 audio575693, AudioItem audioItem) {
        this.activity = audio575693;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String tbCmd, int status) {
        // Only statuses -3 and -1 keep the command text; any other status leaves lastBadHtml
        // unchanged.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = tbCmd;
        }
    }

    @Override
    public final void onTrackFound(StreamStatus trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
