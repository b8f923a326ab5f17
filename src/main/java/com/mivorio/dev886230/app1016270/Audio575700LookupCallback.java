/*
 * Forwards a found track's info to the owning Audio575700 for the stored item, and stores in its
 * lastBadHtml field any URL reported with status code -1 or -3.
 */
package com.mivorio.dev886230.app1016270;

final class Audio575700LookupCallback implements MetadataFetchTask.TrackCallback {
	final Audio575700 outer;
	final AudioItem item;
	Audio575700LookupCallback(Audio575700 audio575700, AudioItem audioItem) {
		outer = audio575700;
		item = audioItem;
	}

	@Override
	public void onTrackFound(StreamStatus trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onStatus(String url, int code) {
		if ((code == -1) || (code == -3)) {
			outer.lastBadHtml = url;
		}
	}
}
