/*
 * Opens the asset's descriptor range in a MediaMetadataRetriever in the background and builds a
 * TrackInfo from it. The listener receives that result, or null when reading fails, in
 * onPostExecute.
 */
package com.mivorio.dev886230.app1016270;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor from getAssets().openFd(), which this
 * task closes.
 */
final class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length mark just this asset's bytes within the shared file behind the
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // The listener is still called, with null.
            return null;
        } finally {
            // Runs after both the return and the failure, so the retriever and descriptor are
            // freed either way.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
