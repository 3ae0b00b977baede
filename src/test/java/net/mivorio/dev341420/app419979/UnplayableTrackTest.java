/*
 * Checks that the Audio321992 screen explains a failed track: it saves a one-track playlist whose
 * URL the shadow player is set to fail, opens the screen, clicks the first row and expects the
 * service to end Stopped and the title view to read "Unable to play Gone". close() takes the
 * activity down and calls onDestroy on both services obtained from Host, so playback and cache
 * state do not carry into other tests.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** A saved playlist names a file that the media server does not have. */
@RunWith(RobolectricTestRunner.class)
public class UnplayableTrackTest {

    private static final String GONE = "http://127.0.0.1:8419/gone.wav";

    private ActivityController<Audio321992> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
        Host.service(AudioService.class).onDestroy();
        Host.service(AudioCacheService.class).onDestroy();
    }

    @Test
    public void theScreenKeepsTellingWhyATrackTheServerLacksDoesNotPlay() throws IOException {
        MediaServer.startOnDataPort();
        Host.device();
        // The server has no gone.wav: the device's player fails it.
        ShadowMediaPlayer.MediaInfo missing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The failing media lasts 1000 ms and reports MEDIA_ERROR_UNKNOWN 1 ms in, once playback
        // has started.
        missing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Only a source equal to GONE fails; any other source plays for 1000 ms without error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(GONE)) ? missing
                : new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio321992/playlist_662281_647135_321992", "Tones");
        saved.ownerClassName = Audio321992.class.getName();
        // "Gone" in the second array is the title that the error text later shows.
        new Playlist.PlaylistLoader(saved.expand(new String[] {GONE}, new String[] {"Gone"},
                new String[] {""}, new String[] {"url"}).build()).save(RuntimeEnvironment.getApplication(), "Audio321992_playlist.json");

        controller = Host.launch(Audio321992.class, null);
        Activity screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run();
        // 100 ms of main looper time lets the error scheduled at 1 ms fire and the screen update
        // its title.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        assertEquals(AudioService.PlaybackState.Stopped, Host.service(AudioService.class).getState());
        assertEquals("Unable to play Gone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
