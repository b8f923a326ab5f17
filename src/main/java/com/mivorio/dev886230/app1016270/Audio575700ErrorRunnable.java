/*
 * On a failed track lookup, removes Audio575700's get-track-info dialog and shows a long toast,
 * opening no track-info dialog.
 */
package com.mivorio.dev886230.app1016270;

import android.widget.Toast;

final class Audio575700ErrorRunnable implements Runnable {
	final Audio575700 outer;

	Audio575700ErrorRunnable(Audio575700 audio575700) {
		outer = audio575700;
	}

	@Override
	public void run() {
		outer.removeDialog(Audio575700.DIALOG_GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
