/*
 * Turns a TrackInfo result for one AudioItem into the activity's track-info display. It removes
 * dialog 3 and drops the infoTask and pendingItem references. Title and description come from the
 * item, and artist, album and year come from the result. It then resets the scroll offset, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575693TrackInfoListener implements TrackInfoListener {
    final Audio575693 activity;
    final AudioItem item;

    Audio575693TrackInfoListener(Audio575693 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Both references are nulled, so the activity keeps neither the task nor the item of this
        // finished lookup.
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, the
        // same values the fallback runnable sets.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches, whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is set before showDialog runs, so the dialog sees this track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
