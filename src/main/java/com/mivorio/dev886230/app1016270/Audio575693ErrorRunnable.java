/*
 * Removes dialog 3 from the held activity, then reports the failure in a long toast with the
 * unable_to_get_track_info string, leaving the activity's track-info fields untouched.
 */
package com.mivorio.dev886230.app1016270;

import android.widget.Toast;

final class Audio575693ErrorRunnable implements Runnable {
    final Audio575693 activity;

    Audio575693ErrorRunnable(Audio575693 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
