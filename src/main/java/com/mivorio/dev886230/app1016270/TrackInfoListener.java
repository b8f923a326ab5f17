package com.mivorio.dev886230.app1016270;

/**
 * Receives the tags read by AssetMetadataTask or RemoteMetadataTask, on the main thread.
 */
interface TrackInfoListener {
    /**
     * @param info the file's tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
