package com.mivorio.dev886230.app1016270;

import android.widget.Toast;

final class Audio575694ErrorRunnable implements Runnable {
    final Audio575694 this$0;

    Audio575694ErrorRunnable(Audio575694 audio) {
        this.this$0 = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast; a duration of 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
