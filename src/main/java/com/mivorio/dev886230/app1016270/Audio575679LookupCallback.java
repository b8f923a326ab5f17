package com.mivorio.dev886230.app1016270;

/**
 * Callback for one item's metadata fetch. Results go to the owning Audio575679.
 */
final class Audio575679LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575679 activity;
	final AudioItem item;
	
    Audio575679LookupCallback(Audio575679 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
    }

    @Override
    public void onTrackFound(StreamStatus info) {
		activity.showTrackInfo(item, info);
    }

    @Override
    public void onStatus(String uri, int code) {
		// Only codes -3 and -1 store the uri. Other codes leave lastBadHtml as it was.
		if ((code == -3) || (code == -1))
			activity.lastBadHtml = uri;
    }
}
