/*
 * Used when a track-info lookup on Audio575694 fails; unlike the fallback, it opens no dialog 2
 * and leaves the info fields untouched.
 */
package com.mivorio.dev886230.app1016270;

import android.widget.Toast;

final class Audio575694ErrorRunnable implements Runnable {
    final Audio575694 activity;

    Audio575694ErrorRunnable(Audio575694 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
