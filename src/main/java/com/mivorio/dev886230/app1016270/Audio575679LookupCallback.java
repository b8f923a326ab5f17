package com.mivorio.dev886230.app1016270;

/**
 * Callback for one item's metadata fetch. Results go to the owning Audio575679.
 */
final class Audio575679LookupCallback implements MetadataFetchTask.TrackCallback {
    final Audio575679 this$0;
	final AudioItem item;
	
    Audio575679LookupCallback(Audio575679 this$0, AudioItem item) {
        this.this$0 = this$0;
		this.item = item;
    }

    @Override
    public void onTrackFound(StreamStatus r) {
		this$0.showTrackInfo(item, r);
    }

    @Override
    public void onStatus(String path, int code) {
		// Only codes -3 and -1 store the path. Other codes leave pendingPath as it was.
		if ((code == -3) || (code == -1))
			this$0.pendingPath = path;
    }
}
