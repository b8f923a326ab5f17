/*
 * Downloads files on the IntentService worker thread, one request intent at a time, and reports
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that
 * carries the extras of the requesting intent. onHandleIntent copies the request into the volatile
 * downloadUri and timestamp fields, then downloadFile holds a Wi-Fi lock around
 * UrlDownloader.download, which calls back into a ProgressListener. CANCEL intents are acted on in
 * onStartCommand on the main thread, before they are queued, by raising the cancelled flags on the
 * service and on the current listener; onDestroy raises the same flags.
 */
package com.mivorio.dev886230.app1016270;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
     * them on the main thread to match CANCEL requests.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced with a new listener for each download and left in place afterwards; onStartCommand
     * and onDestroy copy it into a local before the null check.
     */
    ProgressListener progressListener;

    private final class ProgressListener implements UrlDownloader.Listener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written from the main thread and read on the worker thread inside onProgress.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but no less than 2 MB
        @Override
        public final int getProgressThreshold() {
            // For example, a total of 100 MB gives 5 MB, while 10 MB gives 0.5 MB and rises to the
            // 2 MB floor, as does an unset total of 0.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned to the
            // downloader on every call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched in onCreate, before any intent is handled; every broadcast below is sent through
        // it, so it must be set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unlike the other broadcasts, this copies the extras through putExtras(Intent); FROM_URI and
     * the message are put afterwards, so they replace same-named extras from the request.
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(String.format("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.%1$s", "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {broadcast.putExtras(originalIntent);}
        broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"), fromUri);
        broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "ERROR_MESSAGE"), error);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(String.format("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.%1$s", "CANCELLED"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {broadcast.putExtras(originalIntent.getExtras());}
        broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"), fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(String.format("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.%1$s", "PROGRESS"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != originalIntent) {broadcast.putExtras(originalIntent.getExtras());}
        broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"), fromUri);
        broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "PROGRESS_BYTES"), progressBytes);
        broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "TOTAL_BYTES"), totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the destination file, or null when the transfer throws IOException; when the file
     * exists and overwrite is false, it returns the existing file without downloading, and
     * onHandleIntent then reports that file as DOWNLOADED.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File destFile = null;
        if ((fromUri != null) && (toPath != null)) {
            destFile = new File(toPath);
            // A directory target gets a file name guessed from the URI alone; the
            // IllegalArgumentException below is not caught in this class.
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }

            if (overwrite || !destFile.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (null != wl) {
                        // Not reference counted, so the one release in the finally block fully
                        // frees it.
                        wl.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, so the download continues without
                            // the lock.
                            wl.acquire();
                        }catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toAbsPath = destFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction(String.format("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.%1$s", "DOWNLOADING"));
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != originalIntent) {broadcast.putExtras(originalIntent.getExtras());}
                    broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"), fromUri);
                    broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "TO_PATH"), toAbsPath);
                    broadcastManager.sendBroadcast(broadcast);

                    // Stored in the field before downloading so that a CANCEL arriving in
                    // onStartCommand can flag this listener mid-transfer.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                    UrlDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    // The error is broadcast here and null is returned; if a cancel also arrived,
                    // onHandleIntent still sends CANCELLED afterwards.
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    destFile = null;
                }
                finally {
                    // The isHeld check avoids releasing a lock whose acquire failed.
                    if ((null != wl) && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }

        return destFile;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.FileDownloader.action.CANCEL".equals(action)) {
                String fromUri = intent.getStringExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"));
                long timestamp = intent.getLongExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "TIMESTAMP"), 0);
                // With a download started at timestamp 1000, a cancel stamped 900 is ignored, one
                // stamped 1000 or 1200 matches, and 0 on either side counts as a match.
                boolean timestampMatches = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null FROM_URI cancels whatever is running; an empty one never matches.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(downloadUri) && timestampMatches)) {
                    cancelled = true;
                    ProgressListener progressListener = this.progressListener;
                    if (null != progressListener) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        // Every intent, CANCEL included, is still queued to the worker thread, where
        // onHandleIntent skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags both so that a running download sees the cancellation at its next progress
        // callback.
        cancelled = true;
        ProgressListener progressListener = this.progressListener;
        if (null != progressListener) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel itself was handled in onStartCommand; the running download reports CANCELLED.
        if ("com.mivorio.dev886230.app1016270.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset for each request, so a cancel that matched an earlier download does not carry
        // over.
        cancelled = false;
        downloadUri = intent.getStringExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"));
        timestamp = intent.getLongExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "TIMESTAMP"), 0);
        String toPath = intent.getStringExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "TO_PATH"));
        String acceptHeader = intent.getStringExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "ACCEPT_HEADER"));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "UNACCEPTABLE_MIME_TYPES"));
        boolean overwrite = intent.getBooleanExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "OVERWRITE"), true);

        if ((downloadUri != null) && (toPath != null)) {
            File destFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a cancel sends CANCELLED even if the file finished downloading.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            }
            else {
                // Null here means downloadFile already broadcast ERROR, so nothing more is sent.
                if (destFile != null) {
                    final String fromUri = downloadUri;
                    String toAbsPath = destFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction(String.format("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.%1$s", "DOWNLOADED"));
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (null != intent) {broadcast.putExtras(intent.getExtras());}
                    broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "FROM_URI"), fromUri);
                    broadcast.putExtra(String.format("com.mivorio.dev886230.app1016270.extra.%1$s", "TO_PATH"), toAbsPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        }
        else {
            // Reached when FROM_URI or TO_PATH is missing; the FROM_URI in the error may then be
            // null.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }
}
