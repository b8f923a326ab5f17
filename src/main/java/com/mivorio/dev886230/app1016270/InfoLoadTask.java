package com.mivorio.dev886230.app1016270;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, kept by a screen while its progress dialog (3) waits, so
 * that cancelling the dialog or onDestroy can call cancel(true). A cancelled task calls none of its
 * listeners; any other task calls its listener exactly once, on the main thread.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
