package com.mivorio.dev886230.app1016270;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file does not hold is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Reads the tags of the source set on the retriever. The artist falls back to the album artist.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        String trackArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.artist = trackArtist != null ? trackArtist
                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        this.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
