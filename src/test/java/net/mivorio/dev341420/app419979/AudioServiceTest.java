/*
 * Drives AudioService through the intents that the screens and the download cache send, while a
 * local broadcast receiver records what the service reports. setUp registers for the service's
 * five broadcasts, gives the shadow media player 10 s tones for the bundled intro asset and both
 * URLs, and binds with START. Each test then sends commands through send() or advances the main
 * looper, and compares the recorded broadcasts in order. tearDown destroys the service and
 * unregisters the receiver.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through AudioService's intents, as the screens and the download cache send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "net.mivorio.dev341420.app419979.";
    private static final String ID = "Audio321992/playlist_662281_647135_321992";
    private static final String MORNING = "http://127.0.0.1:8419/morning.wav";
    private static final String EVENING = "http://127.0.0.1:8419/evening.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts, each as its action's last word and its extra, e.g. "STATE_CHANGED Playing". */
    private final List<String> heard = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips APP + "broadcast.", so a STATE_CHANGED broadcast with state Playing is kept
            // as "STATE_CHANGED Playing"; a missing seek position shows as -1, and TRACK_CHANGED,
            // which has no extra, keeps only its word.
            String action = intent.getAction().substring((APP + "broadcast.").length());
            String extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(APP + "extra.STATE")
                    : action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(APP + "extra.SEEK_POSITION", -1)
                    : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT")
                    : action.equals("ERROR") ? intent.getStringExtra(APP + "extra.ERROR_MESSAGE") : null;
            heard.add(extra != null ? action + " " + extra : action);
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the instance reached through the binder, so a test can check it is the one
            // Host made.
            bound = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private AudioService bound;
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The device's part: the tones it can play, 10 s long, prepared at once. The bundled one
        // is known by where its descriptor points.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        tones(10000);
        // A screen binds with the START intent.
        service = Host.bindable(AudioService.class, APP + "audio.action.START", APP + "audio.action.PLAY");
        // Host.run after the bind lets onServiceConnected run, so bound is set before any test
        // starts.
        app.bindService(command("START"), connection, Context.BIND_AUTO_CREATE);
        Host.run();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void tones(int millis) {
        try {
            long offset;
            try (AssetFileDescriptor intro = app.getAssets().openFd(ID + "/intro.wav")) {
                // Keys the bundled tone by the asset's start offset, matching the descriptor
                // transform above, so the player finds media info for the intro track.
                offset = intro.getStartOffset();
            }
            for (String source : new String[] {"asset at " + offset, MORNING, EVENING}) {
                // MediaInfo(millis, 0) gives each tone that length and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private Intent command(String action) {
        return new Intent(APP + "audio.action." + action, null, app, AudioService.class);
    }

    /** Sends a command as a screen does and returns what the service broadcast. */
    private List<String> send(Intent command) {
        // Clearing first limits the result to this command, and the copy stays unchanged by later
        // clears.
        heard.clear();
        app.startService(command);
        Host.run();
        return new ArrayList<String>(heard);
    }

    private static List<String> started(String title) {
        // The broadcasts of every track start, in the order the service sends them.
        return Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0");
    }

    /** Built as a screen builds it, naming the screen as its owner. */
    private static Playlist playlist(String owner) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Tones");
        // The owner is a full class name, used to open that screen from the notification.
        expander.ownerClassName = APP + owner;
        return expander.expand(new String[] {"intro.wav", MORNING, EVENING},
                new String[] {"Intro", "Morning", "Evening"}, new String[] {"", "", ""},
                new String[] {"asset", "url", "url"}).build();
    }

    private static void advance(int millis) {
        // idleFor moves the looper clock forward, firing the delayed position updates and track
        // ends that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    @Test
    public void playPauseNextPreviousAndStopPlayAssetsCachedCopiesAndUrls() throws IOException {
        assertSame(service, bound);
        // The morning tone was downloaded.
        File copy = new File(app.getFilesDir(), "morning.wav");
        // An empty file stands in for the downloaded copy; with the cache map pointing MORNING at
        // it, Morning plays from the file while Evening still streams.
        new FileOutputStream(copy).close();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(MORNING, copy.getPath());
        cache.setCached(MORNING, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The notification opens the screen that the playlist's owner names, not its id.
        Playlist playlist = playlist("Audio504175");
        service.setPlaylist(playlist);
        // Start position 0 and autoplay off are set before the first PLAY.
        service.startPosition = 0;
        service.setAutoPlay(false);

        // playTrack starts the service, then binds with the same intent: one PLAY.
        Intent play = command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 0);
        heard.clear();
        app.startService(play);
        app.bindService(play, connection, Context.BIND_AUTO_CREATE);
        Host.run();
        assertEquals(started("Intro"), heard);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Intro", shadowOf(notification).getContentTitle());
        Intent owner = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(APP + "Audio504175", owner.getComponent().getClassName());
        assertTrue(owner.getBooleanExtra("fromNotification", false));

        heard.clear();
        advance(1000);
        // Positions are broadcast as time passes: after 1000 ms exactly one update at 1000.
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), heard);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(command("PAUSE")));
        assertTrue(service.isPaused());
        // While paused the clock moves but the position stays at 1000, and a PLAY for the same
        // index resumes there instead of restarting.
        advance(1000);
        assertEquals(1000, service.getPosition());
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 1000"),
                send(command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 0)));

        assertEquals(started("Morning"), send(command("NEXT")));
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
        assertEquals(started("Evening"), send(command("NEXT")));
        assertTrue(service.isStreaming());
        assertEquals(started("Morning"), send(command("PREVIOUS")));
        // seekTo needs Host.run before the new position reads back.
        service.seekTo(4000);
        Host.run();
        assertEquals(4000, service.getPosition());

        // STOP drops the track and foreground state, and position and duration read -1.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(command("STOP")));
        assertTrue(service.isStopped() && !service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackAdvancesByTheRepeatModeAfterTheScreenUnbinds() {
        // One-second tones make each advance(1000) reach a track's end; unbinding checks the
        // service advances with no screen bound.
        tones(1000);
        Playlist playlist = playlist("Audio321992");
        service.setPlaylist(playlist);
        send(command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 1));
        app.unbindService(connection);

        // OFF: the next track, and after the last one none.
        heard.clear();
        advance(1000);
        assertEquals(started("Evening"), heard);
        heard.clear();
        advance(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
        // With repeat OFF, the end of the last track stops playback and leaves no current index.
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // setRepeatMode writes the mode into the player's current playlist.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        send(command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 2));
        heard.clear();
        advance(1000);
        assertEquals(started("Evening"), heard);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        heard.clear();
        advance(1000);
        assertEquals(started("Intro"), heard);
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "Gone").expand(new String[] {"gone.wav", MORNING},
                new String[] {"Gone", "Morning"}, new String[] {"", ""}, new String[] {"asset", "url"}).build();
        playlist.ownerClassName = APP + "Audio321992";
        service.setPlaylist(playlist);
        // The first entry cannot be played at all: the service stops and reports an error naming
        // it.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Gone"),
                send(command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 0)));

        // The player fails half a second into the track.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The player raises an error 500 ms into Morning, so advance(500) reaches it and the
        // service stops with an error.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MORNING), info);
        send(command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 1));
        heard.clear();
        advance(500);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Morning"), heard);
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAutoplayPlaysOnceTheManagerLoadsThePlaylist() throws IOException {
        Playlist saved = playlist("Audio321992");
        // The saved file lets the load intent restore this exact playlist before the service plays
        // index 2.
        new Playlist.PlaylistLoader(saved).save(app, "Audio321992_playlist.json");
        Intent play = command("PLAY").putExtra(APP + "extra.TRACK_INDEX", 2).putExtra(APP + "extra.PLAYER_TYPE", 0)
                .putExtra(APP + "extra.PLAYLIST_ID", ID)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio321992_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.TITLE", "Evening")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio321992_PlaylistManager.createLoadIntent(app, "Audio321992_playlist.json"), 0));

        // The download ends: the cache fires the autoplay intent.
        heard.clear();
        try {
            // Sent through a PendingIntent, as the cache fires it when a download ends.
            PendingIntent.getService(app, 2, play, 0).send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Host.run();

        // The loaded playlist must equal the saved one in contents and order, its notification
        // must open its owner, and the manager must report its playlist FRESH.
        assertTrue(saved.isSamePlaylist(service.getPlaylist()) && saved.hasSameOrder(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(started("Evening"), heard);
        assertEquals(APP + "Audio321992", shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(PlaylistStatus.FRESH, Audio321992_PlaylistManager.getStatus(app));
    }
}
