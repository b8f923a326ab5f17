package com.mivorio.dev886230.app1016270;

/**
 * How the player screens play remote audio.
 */
public enum StreamType {
    STREAM
}
