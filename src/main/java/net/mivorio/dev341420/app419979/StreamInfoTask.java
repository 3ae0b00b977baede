/*
 * doInBackground builds the status page address from the stream URL, reads the whole page and
 * passes its text to parse, which cuts out the body and splits it into fields. Delivery runs on
 * the main thread through the TrackInfoTask base. Any IOException or malformed page ends in the
 * shared empty value, which listeners test by reference.
 */
package net.mivorio.dev341420.app419979;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream, executed with the stream's URL: the status page /7.html of
 * its server (SHOUTcast v1), whose body is "current,status,peak,max,unique,bitrate,title". A page
 * that cannot be read or parsed gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final StreamInfoListener listener;

    public StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the page to a browser; to a player it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The bytes are decoded only after the whole body is read, so a multi-byte
                // character split across two reads stays whole.
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    /** The title may hold commas: everything after the sixth comma is the title. */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return StreamInfo.empty();
        }
        // The limit 7 stops splitting after six commas: "12,1,40,100,30,128,Artist, Live" gives
        // values[6] = "Artist, Live".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo(values[6].trim());
            // The body lists the current count first and the status second, so the fields are not
            // filled in declaration order.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void deliver(StreamInfo result) {
        listener.onStreamInfo(result);
    }
}
