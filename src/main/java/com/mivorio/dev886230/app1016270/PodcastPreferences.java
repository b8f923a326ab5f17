package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stream type stored under "stream_type" in the default preferences, STREAM when none is.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
