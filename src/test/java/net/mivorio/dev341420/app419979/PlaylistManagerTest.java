/*
 * Sends LOAD, SAVE, EXPAND and CANCEL to Audio321992_PlaylistManager as started-service intents
 * and checks the local broadcasts it answers with and the status it records. setUp registers a
 * receiver for the five answer actions, and each answer is turned into a short string in answers.
 * send() clears that list, starts the intent, lets Host.run deliver it and dispatch the
 * broadcasts, and returns a copy. The manager's current playlist and the file in the app's files
 * directory are shared state, set or cleared before each step.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL asked of a playlist manager as its screen asks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of both the command actions, followed by "action.", and the answer actions, followed
     * by "broadcast.".
     */
    private static final String PREFIX = Audio321992_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "net.mivorio.dev341420.app419979.PlaylistManager.extra.";
    private static final String FILE = "Audio321992_playlist.json";
    private static final String ID = "Audio321992/playlist_662281_647135_321992";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The answers, each as its action's last word and its status or playlist id. */
    private final List<String> answers = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Cuts the prefix and "broadcast." off the action, leaving its last word; a status
            // extra wins over a playlist id, so PLAYLIST_LOADED carrying only the id gives
            // "PLAYLIST_LOADED " + ID.
            String answer = intent.getAction().substring((PREFIX + "broadcast.").length());
            answers.add(status != null ? answer + " " + status : id != null ? answer + " " + id : answer);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + answer);
        }
        // A filter matches only if it holds every category the broadcast carries, so broadcasts
        // sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent command(String action) {
        // Every command names the same file, so LOAD reads what SAVE or EXPAND wrote earlier in
        // the same test.
        return new Intent(PREFIX + "action." + action, null, app, Audio321992_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private List<String> send(Intent command) {
        answers.clear();
        app.startService(command);
        Host.run();
        // A copy is returned because the next send clears answers.
        return new ArrayList<String>(answers);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void loadTellsMissingFreshAndStaleFilesApartAfterASave() throws IOException {
        // No file has been written yet in this test's application, so the first load reports
        // NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(Audio321992_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio321992_PlaylistManager.getStatus(app));

        Playlist playlist = new Playlist.PlaylistExpander(ID, "Tones").expand(new String[] {"intro.wav", "http://host/a.wav"},
                new String[] {"Intro", "A"}, new String[] {"", ""}, new String[] {"asset", "url"}).build();
        // The SAVE intent carries only the file name, so the playlist saved is the one set here as
        // current.
        Audio321992_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(command("SAVE")));
        assertEquals(PlaylistStatus.SAVED, Audio321992_PlaylistManager.getStatus(app));

        // Clearing the current playlist makes the next load's result come from the file, which
        // hasSameOrder then compares with the saved one.
        Audio321992_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + ID), send(Audio321992_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(PlaylistStatus.FRESH, Audio321992_PlaylistManager.getStatus(app));
        assertTrue(playlist.hasSameOrder(Audio321992_PlaylistManager.getCurrentPlaylist()));

        // Saved two days ago, loaded with the one-day limit that applies when no age is asked.
        File file = app.getFileStreamPath(FILE);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Replaces the first line, the header, with a timestamp 2 × 86,400,000 = 172,800,000 ms
        // before now, and leaves the body as saved.
        lines.set(0, "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}");
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(command("LOAD")));
        assertEquals(PlaylistStatus.STALE, Audio321992_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandFetchesTheListsAndSavesAndCancelEndsTheWaitingJobs() throws IOException {
        MediaServer.startOnDataPort();
        // The screen's playlist before its first expansion: named, with no tracks.
        Audio321992_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Tones").build());
        // The four resource ids name the arrays the tracks are built from; SAVE_AFTER_EXPANDING
        // makes one EXPAND answer twice, first expanded and then saved.
        Intent expand = command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio321992_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio321992_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio321992_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio321992_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED"), send(expand));
        assertEquals(PlaylistStatus.SAVED, Audio321992_PlaylistManager.getStatus(app));
        Playlist expanded = Audio321992_PlaylistManager.getCurrentPlaylist();
        // The empty playlist expands to six titles, and the file written by the save reads back in
        // the same order.
        assertEquals(Arrays.asList("Intro", "Noon tone", "Live", "Morning tone", "Evening tone", "night.wav"), titles(expanded));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(expanded.hasSameOrder(loader.readPlaylist(app)));

        // A CANCEL reaches the service at once, while the LOAD and EXPAND before it wait in the queue.
        Audio321992_PlaylistManager manager = Robolectric.buildIntentService(Audio321992_PlaylistManager.class).create().get();
        manager.onStartCommand(command("CANCEL"), 0, 1);
        answers.clear();
        // Called here as the worker would call it for a queued job; after the CANCEL it answers
        // ERROR with a cancelled status instead of loading.
        manager.onHandleIntent(Audio321992_PlaylistManager.createLoadIntent(app, FILE));
        // Host.run idles the main looper, which dispatches the queued local broadcast into
        // answers.
        Host.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), answers);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio321992_PlaylistManager.getStatus(app));
        answers.clear();
        manager.onHandleIntent(expand);
        Host.run();
        // Ends the service built above, as Host.deliver does for the IntentServices it builds.
        manager.onDestroy();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio321992_PlaylistManager.getStatus(app));
    }
}
