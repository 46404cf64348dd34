/*
 * Sends one GET for the URI and rejects non-2xx statuses and listed content types. It then copies
 * the body to the target file in reads of up to 8192 bytes. The callback first learns the
 * announced length and is asked for its chunk size after each read. It gets progress at each
 * threshold and once more at the end, and it can stop the copy early.
 */
package com.jallanix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI to a file with a plain HTTP GET, reporting progress as it goes.
 */
final class DownloadWorker {
    interface ProgressCallback {
        /**
         * Called after each chunk and at the end; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    private DownloadWorker() {
    }

    /**
     * An error status or a content type listed as unacceptable is an IOException.
     */
    static void download(String uri, File target, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // The request is sent here, after the Accept header has been set.
            int status = connection.getResponseCode();
            // Only statuses 200 to 299 pass; a 304 or a 404, for example, throws.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters after the semicolon are dropped before the lookup, so "text/html;
            // charset=utf-8" matches an entry "text/html".
            if (null != contentType && null != unacceptableMimeTypes
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // Reports -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a chunk size of 65536 and full 8192-byte reads, progress is reported
                    // every eighth read; a chunk size of 0 reports after every read.
                    if (total - reported >= callback.getChunkSize()) {
                        reported = total;
                        // Returning true stops the copy and leaves a partial file; the streams and
                        // the connection are still closed.
                        if (callback.onProgress(total)) {
                            return;
                        }
                    }
                }
                // Sends the final total unless the last read was already reported; the return
                // value of this call is ignored.
                if (total != reported) {
                    callback.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
