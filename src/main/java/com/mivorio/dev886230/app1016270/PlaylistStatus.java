package com.mivorio.dev886230.app1016270;

/**
 * Status of a playlist manager's most recent action. The managers store {@code name()} in their
 * preferences and in the STATUS broadcast extra, and readers parse it back with {@code valueOf}.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
