/*
 * Checks that SetRingtoneService copies a track, from the app's assets or from a downloaded file
 * the cache names, into the public folder for the requested sound type, records the copy in the
 * media store and makes it the device default, and that a track it cannot copy gets an ERROR
 * answer and changes no default. setUp listens for the service's two answer actions on the local
 * broadcast manager and seeds the shared cache map; set() starts the service, runs Host and
 * demands exactly one answer. tearDown removes both the receiver and the cache map, so no test
 * sees another's answers or cache entries.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as the ringtone, notification or alarm sound, asked as a screen asks. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for the service's extra keys and answer actions; the trailing dot gives names such as
     * SERVICE + "ERROR".
     */
    private static final String SERVICE = "net.mivorio.dev341420.app419979.SetRingtoneService.";
    /**
     * setUp gives this URL a cached file path, and the test expects the copy's size to equal that
     * file's, so the service must read the download from the cache's path.
     */
    private static final String DOWNLOADED = "http://127.0.0.1:8419/evening.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; set() removes each answer it returns, so the list is empty again
     * between calls.
     */
    private final List<String> answers = new ArrayList<String>();
    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        // The device's part: shared storage is mounted, and the media store takes file paths as
        // it does for an app that targets API 28. Robolectric's fake one follows scoped storage
        // and refuses them, so it is left out: the inserts are only recorded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent's categories must all be in the filter, so adding DEFAULT lets an answer that
        // carries that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(answerReceiver, filter);
        // The screens' cache holds one download.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setCached(DOWNLOADED, true);
        // The cached file is the one the media server folder holds, so its real length can be
        // compared with the copy's.
        cache.setFilePath(DOWNLOADED, new File(MediaServer.defaultFolder(), "evening.wav").getPath());
        // The second test reads this same map back by its name and adds entries to it.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(answerReceiver);
        // Passing null clears the map, so the next test starts from the map setUp builds.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Starts the service for the track and returns its answer. */
    private String set(AudioItem item, String folder, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        // Answers are counted only after Host.run(), so the service's broadcast must have arrived
        // by then; a start that sends no answer, or two, fails here.
        Host.run();
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void eachTypeIsSetFromAnAssetOrADownload() throws IOException {
        // The item names only "tone.wav", and its expected length comes from sounds/tone.wav, so
        // the service has to join the folder extra and the item's name.
        AudioItem asset = new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET);
        AudioItem download = new AudioItem(DOWNLOADED, "Evening", "", AudioItem.TrackType.URL);
        long assetLength;
        try (AssetFileDescriptor file = app.getAssets().openFd("sounds/tone.wav")) {
            assetLength = file.getLength();
        }
        // Each row holds the type, the source track, the public folder the copy must land in and
        // the media store column that must be true; only the notification case uses the download.
        Object[][] cases = {
            { RingtoneManager.TYPE_RINGTONE, asset, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
            { RingtoneManager.TYPE_NOTIFICATION, download, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
            { RingtoneManager.TYPE_ALARM, asset, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM },
        };
        // Each type's default URI is gathered here, so the three types must end up on three
        // different media store rows.
        List<Uri> defaults = new ArrayList<Uri>();
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            AudioItem item = (AudioItem) c[1];
            assertEquals(SERVICE + "RINGTONE_SET", set(item, "sounds", type));

            File copy = new File(Environment.getExternalStoragePublicDirectory((String) c[2]),
                    item == asset ? "tone.wav" : "evening.wav");
            // Equal sizes show that the whole file was copied, not just created.
            assertEquals(item == asset ? assetLength : new File(MediaServer.defaultFolder(), "evening.wav").length(),
                    copy.length());
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            // Inserts pile up over the loop, so the last statement is the one from this round.
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean((String) c[3]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertTrue(String.valueOf(uri), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            assertFalse(defaults.contains(uri));
            defaults.add(uri);
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        // Starts from setUp's map and adds a URL that counts as cached but whose file path does
        // not exist.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setCached("http://127.0.0.1:8419/night.wav", true);
        cache.setFilePath("http://127.0.0.1:8419/night.wav", "/gone/night.wav");
        // One item for each failure: a URL that is not cached, a cached file that is gone, a live
        // stream and an asset that does not exist.
        AudioItem[] items = {
            new AudioItem("http://127.0.0.1:8419/morning.wav", "Not downloaded", "", AudioItem.TrackType.URL),
            new AudioItem("http://127.0.0.1:8419/night.wav", "File gone", "", AudioItem.TrackType.URL),
            new AudioItem("http://127.0.0.1:8419/stream", "Live", "", AudioItem.TrackType.STREAM),
            new AudioItem("missing.wav", "Missing asset", "", AudioItem.TrackType.ASSET),
        };
        for (AudioItem item : items) {
            // The item's title is the assertion message, so a failure names its case.
            assertEquals(item.title, SERVICE + "ERROR", set(item, "sounds", RingtoneManager.TYPE_RINGTONE));
        }
        // None of the four failed attempts may have set a default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
