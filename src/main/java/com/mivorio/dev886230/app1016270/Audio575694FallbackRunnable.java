/*
 * Ends a track-info lookup on Audio575694 that yields no details by filling the activity's
 * track-info fields from the item and opening dialog 2 in place of dialog 3.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575694FallbackRunnable implements Runnable {
    final Audio575694 activity;
    final AudioItem item;

    Audio575694FallbackRunnable(Audio575694 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description, other fields blank.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll starts at the top, and showingTrackInfo is true before showDialog(2) is called.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
