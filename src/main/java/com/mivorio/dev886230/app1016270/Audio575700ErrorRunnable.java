package com.mivorio.dev886230.app1016270;

import android.widget.Toast;

final class Audio575700ErrorRunnable implements Runnable {
	final Audio575700 outer;

	Audio575700ErrorRunnable(Audio575700 audio575700) {
		outer = audio575700;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the long toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
