/*
 * Turns a TrackInfo result into the activity's display fields: it closes dialog 3, clears infoTask
 * and pendingItem, fills title, description, artist, album and genre, then opens dialog 2.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575679TrackInfoListener implements TrackInfoListener {
    final Audio575679 activity;
	final AudioItem item;
	
    Audio575679TrackInfoListener(Audio575679 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);

		activity.infoTask = null;
		activity.pendingItem = null;
		activity.infoTitle = item.title;

		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}

		activity.infoExtra = "";

		activity.infoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;

		activity.showDialog(2);
    }
}
