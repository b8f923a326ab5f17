/*
 * Closes the track-info progress dialog, clears the owner's pending lookup state, fills the
 * track-info fields from the item and the result, then shows the track-info dialog.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575700TrackInfoListener implements TrackInfoListener {
	final Audio575700 outer;
	final AudioItem item;

	Audio575700TrackInfoListener(Audio575700 audio575700, AudioItem audioItem) {
		outer = audio575700;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(Audio575700.DIALOG_GET_TRACK_INFO);
		outer.metadataTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank and the item's
		// own title and description.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio575700.DIALOG_SHOW_TRACK_INFO);
	}
}
