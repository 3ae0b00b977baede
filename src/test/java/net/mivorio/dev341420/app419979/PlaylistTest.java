/*
 * Tests Playlist and its PlaylistLoader and PlaylistExpander on their own, with no manager
 * service. It covers saving and reading back, a header-only read, expanding m3u lists served by a
 * MediaServer, cancelling an expansion from another thread, moving through tracks under each
 * repeat mode, and shuffling. assets() builds small asset playlists whose uris equal their names,
 * so indexOfUri can find items by name. Each test writes files under names no other test here
 * uses.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of assets whose uris and titles are the names. */
    private static Playlist assets(String... names) {
        // Every track gets type asset, and the names serve as uris, titles and descriptions, so
        // all four arrays have the same length.
        String[] types = new String[names.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("Audio1/list", "Tones").expand(names, names, names, types).build();
    }

    private static String statusPage(MediaServer server) throws IOException {
        try (InputStream in = new URL(server.url("7.html")).openStream()) {
            return new Scanner(in, "UTF-8").nextLine();
        }
    }

    @Test
    public void savedPlaylistLoadsBackTheSameAndItsItemsParcel() throws IOException {
        // One item of each type (asset, url and stream), with a null description in the middle to
        // check that null survives the save.
        Playlist saved = new Playlist.PlaylistExpander("Audio1/list", "Tones").expand(
                new String[] {"a.wav", "http://host/b.wav", "http://host/stream"},
                new String[] {"A", "B", "Live"}, new String[] {"first", null, "on air"},
                new String[] {"asset", "url", "stream"}).build();
        saved.author = "Ann";
        saved.link = "http://host/";
        saved.ownerClassName = "Audio1";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.getItem(1).genre = "Jazz";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Audio1_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio1_playlist.json");
        // load() reads the header and sets timestamp; readPlaylist() then reads the items.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Arrays.asList("Tones", "Audio1/list", "Ann", null, "http://host/", "Audio1", Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(loaded.title, loaded.folder, loaded.author, loaded.image, loaded.link, loaded.ownerClassName,
                        loaded.repeatMode));
        assertEquals("Jazz", loaded.getItem(1).genre);
        assertNull(loaded.getItem(1).description);
        // The url item comes back cacheable and the stream item as a live stream, so the item
        // types survive the file.
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isCacheable() && loaded.getItem(2).type.isLiveStream());

        Parcel parcel = Parcel.obtain();
        loaded.getItem(1).writeToParcel(parcel, 0);
        // Rewinds to the start, where writeToParcel began, before createFromParcel reads.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(saved.getItem(1)) && copy.isCacheable() && "Jazz".equals(copy.genre));
    }

    @Test
    public void headerIsReadWithoutTheBodyAndAMissingFileIsNotFound() throws IOException {
        // A file saved two days ago, whose body a STALE verdict never reads.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (OutputStream out = context.openFileOutput("Audio2_playlist.json", Context.MODE_PRIVATE)) {
            // The first line is the JSON header and the second is not JSON, so any attempt to read
            // the body fails.
            out.write(("{\"timestamp\":" + twoDaysAgo + "}\nnot json\n").getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio2_playlist.json");
        assertEquals(twoDaysAgo, loader.timestamp);
        // load() has read only the header, so nothing has failed yet; readPlaylist() reaches the
        // bad body, throws IOException and sets hasFailed.
        assertFalse(loader.hasFailed());
        try {
            loader.readPlaylist(context);
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }

        try {
            // A file that was never written makes load() itself throw FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "Audio3_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // The managers report NOT_FOUND
        }
    }

    @Test
    public void expandFetchesEachM3uListFailsOnAMissingOneAndStopsWhenCancelled() throws Exception {
        MediaServer server = MediaServer.start(0, MediaServer.defaultFolder());
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio4/list", "Album");
            expander.author = "Ann";
            // The m3u entry expands in place into the list's three tracks, each taking the entry's
            // description, and the asset follows them, for four items.
            Playlist album = expander.expand(new String[] {server.url("album.m3u"), "intro.wav"},
                    new String[] {"Album", "Intro"}, new String[] {"Tones", "Spoken"},
                    new String[] {"m3u", "asset"}).build();
            assertEquals(4, album.size());
            assertEquals(Arrays.asList("Morning tone", "Evening tone", "night.wav", "Intro"),
                    Arrays.asList(album.getItem(0).title, album.getItem(1).title, album.getItem(2).title,
                            album.getItem(3).title));
            assertEquals(server.url("night.wav"), album.getUri(2));
            assertTrue(album.getItem(2).isCacheable() && "Tones".equals(album.getItem(2).description));
            assertTrue(album.getItem(3).isAsset());
            assertEquals(Arrays.asList("Audio4/list", "Audio4/list", "Album", "Ann"),
                    Arrays.asList(album.id, album.folder, album.title, album.author));

            // One missing list fails the whole expansion, so build() returns null rather than a
            // partial playlist.
            assertNull(new Playlist.PlaylistExpander("Audio4/list", "Album").expand(
                    new String[] {server.url("missing.m3u")}, new String[] {"Album"}, new String[] {""},
                    new String[] {"m3u"}).build());

            // The live stream never ends: read as a list, it keeps expand() running until a cancel.
            final Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("Audio5/list", "Live");
            // Expanding runs on a second thread so this thread can cancel it; endless is final for
            // use in the lambda.
            Thread worker = new Thread(() -> endless.expand(new String[] {server.url("stream")},
                    new String[] {"Live"}, new String[] {""}, new String[] {"m3u"}));
            worker.start();
            // Polls the server's status page every 10 ms, up to 500 times or about 5 seconds,
            // until its first line starts with the expected text, and then checks that the
            // expander is still running.
            for (int i = 0; i < 500 && !statusPage(server).startsWith("<html><body>1,"); i++) {
                Thread.sleep(10);
            }
            assertTrue(endless.isRunning());
            endless.cancel();
            // join waits at most 5 seconds, and the isAlive check that follows fails the test if
            // the cancel did not stop expand().
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(endless.isCancelled());
            assertNull(endless.build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = assets("a", "b", "c");
        // OFF: the user stays on the last track; a last track that ends leaves none current.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        // Under OFF, TRACK_ENDED from the last index leaves -1, and getCurrentItem returns null
        // for it.
        list.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());

        // ONE_TRACK: a track that ends plays again; the user still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK repeats only on TRACK_ENDED: index 1 stays 1, while MANUAL moves 1 to 2 and
        // previous moves back to 1.
        list.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS: both ends wrap.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // With three items, TRACK_ENDED from index 2 goes to 0, and previous from 0 goes to 2.
        list.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemAndTheCurrentOne() {
        String[] names = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        Playlist list = assets(names);
        list.setCurrentIndex(3);
        AudioItem current = list.getCurrentItem();
        list.shuffle();
        // assertSame checks the very object, so the test passes only if the current index moves
        // with its item.
        assertSame(current, list.getCurrentItem());
        assertEquals(names.length, list.size());
        for (String name : names) {
            assertNotEquals(-1, list.indexOfUri(name));
        }
        // Another copy of the same playlist keeps the first order (10! orders make a match unlikely).
        Playlist copy = assets(names);
        assertTrue(list.isSamePlaylist(copy));
        // 10! is 3,628,800 orders; the copy counts as the same playlist, while hasSameOrder and
        // isEqualTo are expected to see the changed order.
        assertFalse(list.hasSameOrder(copy) || list.isEqualTo(copy));
    }
}
