/*
 * Opens the URL, turns a non-2xx HTTP reply or a listed MIME type into an IOException, then
 * streams the body into the file. The callback is used in a fixed order: setTotalBytes, then
 * getChunkSize, then onProgress after each chunk, where a true return ends the copy early.
 */
package com.elrerex.donwilliamsbestsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies the content of a URL to a file in chunks, reporting progress after each chunk.
 */
final class FileFetcher {

    interface ProgressCallback {
        int getChunkSize();
        void setTotalBytes(long totalBytes);
        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long downloadedBytes);
    }

    private FileFetcher() {
    }

    static void fetch(String fromUri, File toFile, String acceptHeader,
                      Collection<String> unacceptableContentTypes, ProgressCallback callback) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Only HTTP connections carry a status code; other URL schemes skip this check.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableContentTypes != null) {
                // Parameters are cut off first, so "text/html; charset=utf-8" becomes "text/html"
                // and matches a listed "text/html".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableContentTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            // The chunk size must be above zero; with zero nothing is read and only a true from
            // onProgress ends the loop.
            byte[] chunk = new byte[callback.getChunkSize()];
            long downloadedBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int read = 0;
                while (read >= 0) {
                    int filled = 0;
                    // Fills the chunk unless the stream ends: a 3-byte body with a 4096-byte chunk
                    // gives one onProgress(3), while a 4-byte body with a 4-byte chunk gives
                    // onProgress(4) twice, the second after an empty final pass.
                    while (filled < chunk.length && (read = in.read(chunk, filled, chunk.length - filled)) >= 0) {
                        filled += read;
                    }
                    out.write(chunk, 0, filled);
                    downloadedBytes += filled;
                    if (callback.onProgress(downloadedBytes)) {
                        // Bytes already written stay in the file, and the streams still close.
                        return;
                    }
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
