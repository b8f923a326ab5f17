/*
 * The background step loads the tags of the file at uris[0] into a TrackInfo, or null on failure.
 * onPostExecute then hands that value to the listener, which must accept null.
 */
package com.mivorio.dev886230.app1016270;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on an http(s) server, given by its URI.
 */
final class RemoteMetadataTask extends InfoLoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, and any RuntimeException from reaching or parsing the
            // source ends in a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, including after a successful read.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
