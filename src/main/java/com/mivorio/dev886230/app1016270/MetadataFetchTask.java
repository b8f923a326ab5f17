package com.mivorio.dev886230.app1016270;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST status page (/7.html) of a live stream's server. Its body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * Without such a line the result is StreamStatus.empty().
 */
final class MetadataFetchTask extends InfoLoadTask<String, StreamStatus> {

    interface TrackCallback {
        /**
         * Called on the worker thread before onTrackFound: -1 when the server gave no status page,
         * -3 when the page held no status line.
         */
        void onStatus(String uri, int code);

        void onTrackFound(StreamStatus info);
    }

    private final TrackCallback callback;

    MetadataFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        String uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTCAST 1 servers send the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return failed(uri, -1);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return failed(uri, -1);
        }
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return failed(uri, -3);
        }
        // The song title may hold commas, so it takes the rest of the line.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return failed(uri, -3);
        }
        try {
            return new StreamStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return failed(uri, -3);
        }
    }

    private StreamStatus failed(String uri, int code) {
        if (!isCancelled()) {
            callback.onStatus(uri, code);
        }
        return StreamStatus.empty();
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        callback.onTrackFound(info);
    }
}
