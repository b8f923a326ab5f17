package com.mivorio.dev886230.app1016270;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file. The data goes to dest + ".part", which is renamed to dest only when
 * complete, so an existing dest is always a whole download.
 */
final class UrlDownloader {
    interface Listener {
        int getProgressThreshold();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Returns normally when done or stopped by the listener; any failure, a status other than 200
     * or a Content-Type starting with one of unacceptableMimeTypes throws.
     */
    static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URL url = new URL(fromUri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", acceptHeader);
        // HttpURLConnection does not follow a redirect to another protocol, e.g. http to https.
        for (int redirects = 0; redirects < 5 && connection.getResponseCode() / 100 == 3
                && connection.getHeaderField("Location") != null; redirects++) {
            url = new URL(url, connection.getHeaderField("Location"));
            connection.disconnect();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File part = new File(dest.getPath() + ".part");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    if (contentType.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                    }
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - reported >= listener.getProgressThreshold()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
