/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description, with artist,
 * album, genre and extra blanked.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575679FallbackRunnable implements Runnable {
    final Audio575679 activity;
	final AudioItem item;
	
    Audio575679FallbackRunnable(Audio575679 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}
    
    @Override
    public void run() {
		activity.removeDialog(3);

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoExtra = "";
		activity.infoDescription = item.description;
		// Scroll starts at the top, and the ready flag is true before showDialog(2) is called.
		activity.trackInfoScrollY = 0;
		activity.trackInfoReady = true;

		activity.showDialog(2);
    }
}
