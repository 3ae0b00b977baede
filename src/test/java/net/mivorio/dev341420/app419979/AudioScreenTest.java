/*
 * Runs one set of Robolectric tests against each listed audio screen activity, building a fresh
 * screen before every test and ending it and both audio services after. Helpers find rows by track
 * type in the screen's RecyclerView and lay the list out at a fixed size so that every row has a
 * view holder. A row's long-press menu is built by reflection and its entries are picked by group
 * id. Tests act through row taps, buttons, options-menu items and menu entries, call Host.run
 * after each action, then check the AudioService state, row texts, toasts, dialogs and started
 * intents.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of every audio screen, each run on every audio screen from its own start. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each string must name an Activity subclass in this test's package, or the constructor
     * throws; the "{0}" pattern labels each run with that name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Audio321992" },
            { "Audio504175" },
            { "Audio321993" },
            { "Audio321991" },
            { "Audio504183" },
            { "Audio321990" },
            { "Audio321988" },
            { "Audio321989" },
            { "Audio504177" },
            { "Audio321994" },
            { "Audio321995" },
            { "Audio504179" },
        });
    }

    /**
     * Shared by all tests for preferences, app ops, permissions and the list of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    /**
     * show() reassigns controller, screen and list together, so after a recreate or a rebuilt
     * screen all three point at the same current instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private RecyclerView list;

    public AudioScreenTest(String screen) throws ClassNotFoundException {
        // Prefixes the package of this test, so "Audio321992" becomes
        // net.mivorio.dev341420.app419979.Audio321992; asSubclass rejects a class that is not an
        // Activity.
        screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
    }

    @Before
    public void start() throws IOException {
        // The media server and Host.device come before buildActivity().setup(), which takes the
        // screen through create, start and resume; Host.run then follows, so the screen's startup
        // work has run before show lays out the list.
        MediaServer.startOnDataPort();
        Host.device();
        controller = Robolectric.buildActivity(screenClass).setup();
        Host.run();
        show(controller);
    }

    /** The screen closes and the services end, so that nothing of them reaches the next test. */
    @After
    public void close() {
        // Lifecycle calls go in the platform order pause, stop, destroy.
        controller.pause().stop().destroy();
        // onDestroy is called directly on the service instances that Host hands out.
        Host.service(AudioService.class).onDestroy();
        Host.service(AudioCacheService.class).onDestroy();
    }

    private void show(ActivityController<? extends Activity> shown) {
        controller = shown;
        // Idling the main looper first runs posted work such as adapter updates, so the holders
        // found afterwards match the current data.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen = shown.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 480 by 4000 pixel box gives a list tall enough for RecyclerView to bind every
        // row; findViewHolderForAdapterPosition returns null for a row that was not laid out,
        // which would fail row() with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private AudioItem item(int position) {
        // Assumes the adapter is a PlaylistAdapter whose items are AudioItems.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** The first row of the type, e.g. the bundled track, the download or the live stream. */
    private int rowOf(AudioItem.TrackType type) {
        // Scans from the top, so the lowest matching position is returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        // Throwing instead of returning -1 makes a screen without a row of that type fail the test
        // rather than index a missing row.
        throw new AssertionError("no " + type + " row");
    }

    private View row(int position) {
        // The list is laid out again before every lookup, because a tap, a mode change or a reload
        // may have rebound or replaced the holders.
        show(controller);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        TextView view = (TextView) row(position).findViewById(id);
        // A hidden view reads as "", so a test can expect "" where a state label is gone, e.g. the
        // play state after stop.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The groups of the row's long-press menu, in the order they were added. */
    private List<Integer> menuGroups(int position) {
        List<Integer> groups = new ArrayList<Integer>();
        ContextMenu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private ContextMenu rowMenu(int position) {
        try {
            // ContextMenuBuilder is an internal framework class with no public API, so it is built
            // by reflection; createContextMenu then lets the row view and its registered listener
            // add their entries.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            // Reflective failures become unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Chooses the entry of the group in the row's long-press menu. */
    private void choose(int position, int group) {
        ContextMenu menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                // The screen gives every entry the row's position as its item id while the group
                // selects the action, so choose(3, 6) needs a group 6 entry with id 3.
                assertEquals(position, entry.getItemId());
                // The entry goes straight to onContextItemSelected, as when the user picks it from
                // the menu.
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Host.run follows the click, so whatever the click started has run before the caller
        // checks it.
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private int arrayId(String suffix) {
        // Reads array resources named after the screen, e.g. "Audio321992_track_types";
        // getIdentifier returns 0 when no such array exists.
        return screen.getResources().getIdentifier(screenClass.getSimpleName() + suffix, "array", screen.getPackageName());
    }

    @Test
    public void listsItsTracks() {
        // Every row must show its own item's title and description, and the bundled-track and
        // live-stream rows that later tests use must be present; rowOf throws if either is
        // missing.
        assertTrue(list.getAdapter().getItemCount() >= 3);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            assertEquals(item(i).title, rowText(i, R.id.row_title));
            assertEquals(item(i).description, rowText(i, R.id.row_description));
            assertTrue(item(i).type != AudioItem.TrackType.M3U);
        }
        rowOf(AudioItem.TrackType.ASSET);
        rowOf(AudioItem.TrackType.STREAM);
    }

    @Test
    public void playsPausesStepsAndStops() {
        int asset = rowOf(AudioItem.TrackType.ASSET);
        // A row tap starts that row's track, and the pause button then replaces play.
        row(asset).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(item(asset).title, text(R.id.track_title));
        assertEquals("Playing", rowText(asset, R.id.row_play_state));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Paused", rowText(asset, R.id.row_play_state));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        // Next and previous rely on a row following the bundled track, so next shows the title at
        // asset + 1 and previous returns to it.
        click(R.id.next);
        assertEquals(item(asset + 1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(item(asset).title, text(R.id.track_title));

        // Stop is an options-menu item; after it the row's play-state label is hidden again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        assertEquals("", rowText(asset, R.id.row_play_state));
    }

    @Test
    public void seekBarShowsTheTimesAndSeeks() {
        // Every source reports 61000 ms, so the seek bar's maximum is 61000 and the total time is
        // 61 s, shown as 1:01.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(61000, 0);
            }
        });
        row(rowOf(AudioItem.TrackType.ASSET)).performClick();
        Host.run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        assertEquals("1:01", text(R.id.time_total));

        // fromUser true makes the listener seek the player; 30000 ms then shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.run();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void switchesShuffleAndRepeatModes() {
        int count = list.getAdapter().getItemCount();
        // The modes persist under the AudioActivity preferences name for every screen tested here.
        SharedPreferences modes = app.getSharedPreferences("net.mivorio.dev341420.app419979.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // Shuffle reorders the rows without adding or dropping any.
        assertEquals(count, list.getAdapter().getItemCount());
        // Each row shows the track that a tap on it plays.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            titles.add(rowText(i, R.id.row_title));
        }
        // Tapping each row in turn must play the title that row shows, so the shuffled order on
        // screen is the order the player uses.
        for (int i = 0; i < count; i++) {
            row(i).performClick();
            Host.run();
            assertEquals(titles.get(i), player().getCurrentItem().title);
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // A track is played first; repeat then cycles ONE_TRACK, ALL_TRACKS, OFF, with a toast at
        // each step.
        row(0).performClick();
        Host.run();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsCurrent() {
        // No track has been played in this test, so the screen has none to scroll to.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is current", ShadowToast.getTextOfLatestToast());
    }

    private View trackInfo(int position) {
        // Closed and dropped, as a device's showDialog would prepare it again; Robolectric's
        // prepares a managed dialog only when it creates it.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null) {
            shown.dismiss();
            // Removing managed dialog 2 makes the next showDialog create it afresh from the new
            // row.
            screen.removeDialog(2);
        }
        // Group 6 opens the track info dialog; Host.run lets its lookup finish before the dialog's
        // views are read.
        choose(position, 6);
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void showsTrackInfoOfABundledTrackADownloadAndTheLiveStream() {
        int asset = rowOf(AudioItem.TrackType.ASSET);
        // A bundled track's dialog shows its title.
        assertEquals(item(asset).title, ((TextView) trackInfo(asset).findViewById(R.id.title_text)).getText().toString());

        // A download without tags shows its description; with tags, its artist.
        int url = rowOf(AudioItem.TrackType.URL);
        assertEquals(item(url).description, ((TextView) trackInfo(url).findViewById(R.id.description_text)).getText().toString());
        // After an artist tag is set for the download's uri, a newly built dialog shows that
        // artist instead.
        ShadowMediaMetadataRetriever.addMetadata(item(url).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        View info = trackInfo(url);
        assertEquals("The Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        View stream = trackInfo(rowOf(AudioItem.TrackType.STREAM));
        // The live stream's dialog carries on-air text in its own field.
        assertTrue(((TextView) stream.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith("The stream is on air"));
    }

    @Test
    public void showsTrackInfoLookedUpWhileTheScreenTurned() throws ReflectiveOperationException {
        // The lookup of the bundled track has not run when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        int asset = rowOf(AudioItem.TrackType.ASSET);
        String title = item(asset).title;
        choose(asset, 6);
        // From here queued tasks run inline, so the lookup held back above and the work of the
        // recreated screen both complete during Host.run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // The system creates and prepares the progress dialog again, before the playlist loads;
        // Robolectric's recreate restores no managed dialog.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        // Both dialog methods are protected, hence reflection; dialog 3 is created and prepared on
        // the new instance from controller.get().
        prepare.invoke(controller.get(), 3, create.invoke(controller.get(), 3));
        Host.run();
        show(controller);
        // The latest dialog holds the bundled track's title, so the lookup begun before the screen
        // turned reached the recreated screen.
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void sharesATrackAndWhatPlays() {
        int url = rowOf(AudioItem.TrackType.URL);
        // Group 4 shares the row: an ACTION_SEND whose text starts "Listening to" plus the title
        // and ends with the track's uri.
        choose(url, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to " + item(url).title) && text.endsWith(item(url).uri));

        // The options-menu share, with nothing playing, sends the fixed text checked below.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's own uid and package, which decides whether
        // the screen may change system sounds.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() {
        // Storage permission is granted up front, so the only missing right is writing settings.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int asset = rowOf(AudioItem.TrackType.ASSET);

        // Without the right to change system settings, the screen first asks for it.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // Group 1, without that right, shows a dialog whose positive button opens the system's
        // write-settings screen; once the result returns with the right allowed, the ringtone is
        // set.
        choose(asset, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The notification sound is unset before group 2, so a non-null value afterwards comes
        // from that choice; group 3 likewise sets the alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        choose(asset, 2);
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        choose(asset, 3);
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Group 3 on the live stream is refused with a toast.
        choose(rowOf(AudioItem.TrackType.STREAM), 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAndPlaysThenRewindsPausesStopsAndDeletes() {
        int url = rowOf(AudioItem.TrackType.URL);
        // Before a download the menu opens with groups 14, 11 and 12; group 11 downloads the track
        // and then plays it.
        assertEquals(Arrays.asList(14, 11, 12), menuGroups(url).subList(0, 3));
        choose(url, 11);
        Host.run();
        assertEquals("Downloaded", rowText(url, R.id.row_cache_state));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(item(url).uri, player().getCurrentItem().uri);
        // Not streaming means the player uses the downloaded copy rather than the URL.
        assertFalse(player().isStreaming());

        // Once downloaded, the menu opens with groups 15, 18, 19, 16 and 17.
        assertEquals(Arrays.asList(15, 18, 19, 16, 17), menuGroups(url).subList(0, 5));
        player().seekTo(500);
        // Group 18 rewinds from 500 ms to 0, group 16 pauses and group 17 stops.
        choose(url, 18);
        Host.run();
        assertEquals(0, player().getPosition());
        choose(url, 16);
        Host.run();
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        choose(url, 17);
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());

        // Group 19 deletes the copy: the cache label clears and the download entry, group 11,
        // returns.
        choose(url, 19);
        Host.run();
        assertEquals("", rowText(url, R.id.row_cache_state));
        assertTrue(menuGroups(url).contains(11));
    }

    @Test
    public void downloadsAndPlaysWhileThePlayerHoldsAnotherScreensPlaylist() {
        // Another screen's playlist, owned by Activity000, is loaded into the player before this
        // screen asks for its own download.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Audio1/list", "Other");
        other.ownerClassName = Activity000.class.getName();
        player().setPlaylist(other.expand(new String[] {"http://127.0.0.1:8419/evening.wav"}, new String[] {"Evening"},
                new String[] {""}, new String[] {"url"}).build());
        int url = rowOf(AudioItem.TrackType.URL);
        // Group 11 must still play this screen's track from the copy, despite the other playlist
        // in the player.
        choose(url, 11);
        Host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(item(url).uri, player().getCurrentItem().uri);
        assertFalse(player().isStreaming());
    }

    @Test
    public void queuesCancelsAndPlaysTheDownload() {
        int url = rowOf(AudioItem.TrackType.URL);
        // Group 12 queues the download and group 13 cancels it, which must reach the downloader as
        // its CANCEL action among the started services.
        choose(url, 12);
        assertEquals("Queued for download", rowText(url, R.id.row_cache_state));
        choose(url, 13);
        boolean cancelSent = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            cancelSent |= "net.mivorio.dev341420.app419979.FileDownloader.action.CANCEL".equals(started.getAction());
        }
        assertTrue(cancelSent);

        Host.run();
        assertEquals("Downloaded", rowText(url, R.id.row_cache_state));
        // After Host.run the row reads Downloaded, and group 15 plays that copy.
        choose(url, 15);
        Host.run();
        assertEquals(item(url).uri, player().getCurrentItem().uri);
        assertFalse(player().isStreaming());

        // The app is closed and opened again: the row shows the download once the saved index loads.
        close();
        Host.device();
        show(Robolectric.buildActivity(screenClass).setup());
        Host.run();
        assertEquals("Downloaded", rowText(url, R.id.row_cache_state));
    }

    @Test
    public void refreshExpandsTheListWhenItCanBeExpanded() {
        // The refresh item exists exactly when the screen's track type and file arrays can be
        // expanded.
        boolean expandable = Playlist.isExpandable(screen, arrayId("_track_types"), arrayId("_track_files"));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertEquals(expandable, refresh != null);
        if (expandable) {
            Object before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
            int count = list.getAdapter().getItemCount();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // While refreshing, the item carries an action view; it is cleared once the reload
            // ends.
            assertNotNull(refresh.getActionView());
            Host.run();
            show(controller);
            // Refresh builds new item objects, checked by identity, while the row count stays the
            // same.
            assertTrue(before != ((PlaylistAdapter) list.getAdapter()).getItem(0));
            assertEquals(count, list.getAdapter().getItemCount());
            assertNull(refresh.getActionView());
        }
    }

    @Test
    public void keepsItsStateWhenRecreated() {
        int asset = rowOf(AudioItem.TrackType.ASSET);
        row(asset).performClick();
        Host.run();
        int count = list.getAdapter().getItemCount();

        // After recreate the title, the pause button, the row count and the row's Playing label
        // must all survive.
        controller.recreate();
        Host.run();
        show(controller);
        assertEquals(item(asset).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(count, list.getAdapter().getItemCount());
        assertEquals("Playing", rowText(asset, R.id.row_play_state));
    }

    @Test
    public void upReturnsHome() {
        // Up starts Activity000.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
