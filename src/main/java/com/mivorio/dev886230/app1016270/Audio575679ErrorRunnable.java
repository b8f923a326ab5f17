/*
 * When run, removes the activity's dialog 3, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev886230.app1016270;

import android.widget.Toast;

final class Audio575679ErrorRunnable implements Runnable {
    final Audio575679 activity;
	
    Audio575679ErrorRunnable(Audio575679 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
