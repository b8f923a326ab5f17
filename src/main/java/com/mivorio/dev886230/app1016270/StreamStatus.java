package com.mivorio.dev886230.app1016270;

/**
 * A live stream's SHOUTCAST status line (7.html). empty() is the one instance that stands for "no
 * status", and the screens compare it by identity.
 */
final class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is up. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String streamTitle;

    StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when there is none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
