package com.mivorio.dev886230.app1016270;

final class Audio575679TrackInfoListener implements TrackInfoListener {
    final Audio575679 this$0;
	final AudioItem item;
	
    Audio575679TrackInfoListener(Audio575679 this$0, AudioItem item) {
        this.this$0 = this$0;
		this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo ti) {
		this$0.removeDialog(3);

		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.infoTitle = item.title;

		// A null TrackInfo still shows dialog 2. Artist, album and genre are blanked so values
		// from an earlier track don't remain.
		if (ti != null) {
			this$0.infoArtist = ti.artist;
			this$0.infoAlbum = ti.album;
			this$0.infoGenre = ti.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}

		this$0.infoExtra = "";

		this$0.infoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2), so the dialog sees the info as ready.
		this$0.trackInfoReady = true;

		this$0.showDialog(2);
    }
}
