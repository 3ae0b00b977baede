/*
 * Checks the background lookups behind the track info dialog: StreamInfoTask reads a stream's
 * status page, and AssetInfoTask and UrlInfoTask read a track's tags. Each task is given
 * results::add as its callback, and result() turns the main looper until a result arrives and
 * takes it off in order. The stream test starts a real MediaServer on a free port, holds two
 * connections open while the status is read, and then checks that a cancelled task, a stopped
 * server and a page that is not a status page each still call back. The tag test registers the
 * decoder's findings with ShadowMediaMetadataRetriever before the tasks run.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The lookups behind the track info dialog, called back as a screen's listeners are. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Shared by every task in a test; result() takes from the front, so results come out in
     * callback order.
     */
    private final List<Object> results = new ArrayList<Object>();

    /** Runs the main looper until the task has called back; its work runs on a background thread. */
    private Object result() throws InterruptedException {
        // A 5 s deadline. Each pass sleeps 10 ms and then idles the main looper, so a callback
        // posted there from the worker thread runs.
        long end = System.currentTimeMillis() + 5000;
        while (results.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }

    private StreamInfo streamInfo(String url) throws InterruptedException {
        new StreamInfoTask(results::add).execute(url);
        return (StreamInfo) result();
    }

    @Test
    public void streamInfoIsReadFromTheStatusPageAndEmptyForABadOne() throws Exception {
        MediaServer server = MediaServer.start(0, MediaServer.defaultFolder());
        // Two listeners on one host.
        InputStream first = new URL(server.url("stream")).openStream();
        InputStream second = new URL(server.url("stream")).openStream();
        StreamInfo info = streamInfo(server.url("stream"));
        first.close();
        second.close();
        // Status is 1 because the served folder's stream.m3u has entries; an empty list would give
        // 0.
        assertEquals(1, info.status);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(2, info.peakListeners);
        assertEquals(MediaServer.MAX_LISTENERS, info.maxListeners);
        // The bitrate comes from the byte rate in the first entry's WAV header, times 8 and
        // divided by 1000; for example, 8000 bytes/s gives 64.
        assertEquals(64, info.bitrate);
        // The title follows the entry on air, which changes every second, so only its prefix is
        // checked.
        assertTrue(info.getStreamTitle(), info.getStreamTitle().startsWith("Live "));

        // A cancelled task still calls back.
        new StreamInfoTask(results::add).execute(server.url("stream")).cancel(true);
        // The value of the callback is not checked; this only proves that the callback comes.
        result();
        server.stop();
        // assertSame requires the one shared empty instance, not just an equal object.
        assertSame(StreamInfo.empty(), streamInfo(server.url("stream")));

        // A plain HTML page with no comma-separated status line.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        other.start();
        assertSame(StreamInfo.empty(), streamInfo("http://127.0.0.1:" + other.getAddress().getPort() + "/stream"));
        other.stop(0);
    }

    @Test
    public void tagsAreReadFromAnAssetAndFromAUrl() throws Exception {
        // The device's part: the tags its decoder finds in each source.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/tone.wav");
        // The shadow finds metadata only for an equal data source, so descriptor, offset and
        // length must match what AssetInfoTask sets on its retriever.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // "3/12" is expected to give track number 3, the part before the slash.
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "3/12");
        String url = "http://127.0.0.1:8419/morning.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

        new AssetInfoTask(results::add).execute(asset);
        TrackInfo info = (TrackInfo) result();
        assertEquals("Tone", info.title);
        assertEquals("2024", info.year);
        assertEquals(3, info.trackNumber);
        // Tags that were not registered for a source stay null.
        assertNull(info.artist);

        new UrlInfoTask(results::add).execute(url);
        info = (TrackInfo) result();
        assertEquals("Sox", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("Test", info.genre);
        assertNull(info.title);

        // Nothing is registered for this URL, and the callback then gives null instead of a
        // TrackInfo.
        new UrlInfoTask(results::add).execute("http://127.0.0.1:8419/night.wav");
        assertNull(result());
    }
}
