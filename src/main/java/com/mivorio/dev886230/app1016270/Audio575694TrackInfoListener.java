/*
 * Receives the result of Audio575694's track-info fetch for one item and shows it in dialog 2. The
 * activity drops its references to the fetch task and pending item, and every info field is
 * rewritten on each call so nothing from an earlier track remains.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575694TrackInfoListener implements TrackInfoListener {
    final Audio575694 activity;
    final AudioItem item;

    Audio575694TrackInfoListener(Audio575694 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2 with track details. A null trackInfo blanks artist, album and
     * year. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // The fetch has delivered its result, so the activity no longer holds its task or pending
        // item.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always blanked on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
