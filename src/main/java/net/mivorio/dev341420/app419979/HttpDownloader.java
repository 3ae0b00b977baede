/*
 * download opens one HttpURLConnection, checks the answer's MIME type, and tells the listener the
 * size before asking for the chunk size. It then copies the body to dest chunk by chunk, asking
 * the listener after each write whether to stop. Two nested finally blocks keep cleanup in order:
 * the input stream is closed and an incomplete file deleted before the connection is disconnected.
 */
package net.mivorio.dev341420.app419979;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /** How many bytes to read at a time; asked once, after setTotalBytes. */
        int getChunkSize();

        /** Told the bytes written so far after every read; true stops the download. */
        boolean onProgress(long bytesDownloaded);

        /** Told the size the server announced, 0 when it announced none. */
        void setTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader (when not null) as the Accept header. An answer whose MIME type is in
     * unacceptableMimeTypes is refused with an IOException naming the type, and so is an HTTP
     * error. The file is complete when this returns without the listener having stopped it; a
     * stopped or failed download leaves no file.
     */
    public static void download(String url, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the content type sends the request, so the Accept header has to be set
            // before this line.
            String contentType = connection.getContentType();
            // Example: "audio/MPEG; charset=x" becomes "audio/mpeg"; no header gives "", so
            // listing "" also refuses answers with no type.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " from " + url);
            }
            // An unknown length, reported as -1, becomes 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getChunkSize()];
            // HttpURLConnection throws an IOException here on an HTTP error status, before dest is
            // opened, so no file is created.
            InputStream in = connection.getInputStream();
            boolean complete = false;
            try (OutputStream out = new FileOutputStream(dest)) {
                long bytesDownloaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesDownloaded += count;
                    if (listener.onProgress(bytesDownloaded)) {
                        // Returning here skips complete = true, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                in.close();
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            // Runs after the inner cleanup on every path, including the MIME refusal, which
            // happens before any file is opened.
            connection.disconnect();
        }
    }
}
