package com.mivorio.dev886230.app1016270;

final class Audio575700FallbackRunnable implements Runnable {
	final Audio575700 outer;
	final AudioItem item;

	Audio575700FallbackRunnable(Audio575700 audio575700, AudioItem audioItem) {
		outer = audio575700;
		item = audioItem;
	}

	@Override
	public void run() {
		// Uses the same fields as the null-info case in Audio575700TrackInfoListener, with title and description
		// taken from the item.
		outer.removeDialog(Audio575700.DIALOG_GET_TRACK_INFO);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio575700.DIALOG_SHOW_TRACK_INFO);
	}
}
