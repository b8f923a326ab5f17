/*
 * Fills the activity's track-info fields from the AudioItem alone, then shows dialog 2. Title and
 * description come from the item, artist, album, year and shoutcast become empty strings, and the
 * scroll offset goes back to 0.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575682FallbackRunnable implements Runnable {
    final Audio575682 activity;
    final AudioItem item;

    Audio575682FallbackRunnable(Audio575682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings overwrite whatever an earlier track left in these fields, so no stale
        // artist, album or year reaches the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The call comes last, so every field above is already set when dialog 2 is requested.
        this.activity.showDialog(2);
    }
}
