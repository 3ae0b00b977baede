/*
 * Runs AudioCacheService under Robolectric against a local MediaServer. The tests check both its
 * index, through getItem or reloaded from disk with AudioCacheMap.load, and the local broadcasts
 * it answers with, which answerReceiver collects. connect binds the service and sets cache, and
 * tearDown destroys it. Some tests build FileDownloader and AudioCacheSaver by hand to control
 * when, and on which thread, they run.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Downloads for offline play, asked of AudioCacheService as a screen asks. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name that the service uses.
     */
    private static final String APP = "net.mivorio.dev341420.app419979.";
    /**
     * The index name that SetRingtoneService also reads; OLD_FILE is a screen's earlier index,
     * which loadIfNotFound merges in.
     */
    private static final String SHARED_FILE = "audio_cache.dat";
    private static final String OLD_FILE = "Audio321988_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<Intent>();
    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };
    private MediaServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The device's part: shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = MediaServer.start(0, MediaServer.defaultFolder());
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR" }) {
            filter.addAction(APP + "AudioCache.broadcast." + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(answerReceiver, filter);
        // A new process: no cache map is registered yet.
        AudioCacheService.putCacheMap(SHARED_FILE, null);
    }

    @After
    public void tearDown() {
        // cache is set only by connect, so every test must call connect before it ends.
        cache.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(answerReceiver);
        server.stop();
    }

    /** Binds the service as the screens do: the shared cache file, then the screen's old one. */
    private void connect() {
        Host.bindable(AudioCacheService.class, (String) null);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cache = (AudioCacheService) binder.serviceReference.get();
                // The shared index becomes current before the old one is offered, so the merge
                // goes into the shared index.
                cache.setCurrentFile(SHARED_FILE);
                cache.loadIfNotFound(OLD_FILE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.run();
        // Only the answers to what a test asks afterwards are looked at.
        answers.clear();
    }

    private Intent command(String action, String uri) {
        return new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", uri);
    }

    /**
     * Returns null when no answer of that kind has arrived; tests assert on null to show an answer
     * was never sent.
     */
    private Intent lastAnswer(String action) {
        Intent last = null;
        for (Intent answer : answers) {
            if (answer.getAction().equals(APP + "AudioCache.broadcast." + action)) {
                last = answer;
            }
        }
        return last;
    }

    /** Runs the app until the condition holds; for work on real background threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 5000 ms, calling Host.run between polls, and fails with
        // "timed out" after that.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            Host.run();
        }
    }

    private void writeOldFile(String uri, String path) throws Exception {
        try (FileOutputStream out = app.openFileOutput(OLD_FILE, Context.MODE_PRIVATE)) {
            // One entry in the older JSON layout, keyed by the uri and already marked DOWNLOADED
            // and cached at path.
            out.write(("{\"" + uri + "\": {\"state\": \"DOWNLOADED\", \"cached\": true, \"fileName\": \""
                    + path + "\", \"progress\": 0}}").getBytes("UTF-8"));
        }
    }

    @Test
    public void downloadIsKeptInTheIndexAndNotFetchedAgain() throws Exception {
        connect();
        String url = server.url("morning.wav");
        app.startService(command("DOWNLOAD", url));
        Host.run();

        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(item.fileName.startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The cached file has exactly the size of the source the server reads from its folder.
        assertEquals(new File(MediaServer.defaultFolder(), "morning.wav").length(), new File(item.fileName).length());
        assertEquals(item.fileName, lastAnswer("DOWNLOADED").getStringExtra(APP + "extra.TO_PATH"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(app.getFileStreamPath(SHARED_FILE).exists());

        // The next process loads the index back, and a second request is answered from the cache.
        cache.onDestroy();
        // Destroying the service and clearing the static map leave only SHARED_FILE on disk, so
        // the second connect has to read it back.
        AudioCacheService.putCacheMap(SHARED_FILE, null);
        connect();
        CacheItem loaded = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.cached);
        assertEquals(item.fileName, loaded.fileName);
        // With the file already cached, download returns true and answers ALREADY_IN_CACHE with
        // the same path, and the item moves to READY instead of staying DOWNLOADED.
        assertTrue(cache.download(url, false, false, null));
        Host.run();
        assertEquals(item.fileName, lastAnswer("ALREADY_IN_CACHE").getStringExtra(APP + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void requestWithoutStorageStartsNoDownloadAndNoNotification() {
        connect();
        // Storage goes away after the index has loaded, so only the request itself meets the
        // unmounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.queueDownload(server.url("morning.wav")));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedAtTheEnd() throws Exception {
        connect();
        String url = server.url("morning.wav");
        // Called directly with start id 1, so the save intent it starts can be taken from the
        // shadow and run by hand.
        cache.onStartCommand(command("SAVE_CACHE", null), 0, 1);
        // The saver writes the index; the item changes before its answer comes back.
        Intent save = shadowOf(app).getNextStartedService();
        // The saver runs synchronously on this thread, writing the index as it stands at this
        // point.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // SystemClock.sleep moves Robolectric's clock on by 10 ms, so the change comes strictly
        // after the save.
        SystemClock.sleep(10);
        cache.setItemStatus(url, CacheItem.CacheState.QUEUED);
        Host.run();
        cache.onDestroy();
        Host.run();
        // Reloading from disk shows QUEUED, so destroying the service wrote out the change that
        // the earlier save missed.
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.load(app, SHARED_FILE).getItem(url).state);
    }

    @Test
    public void pageInsteadOfAudioEndsInError() {
        connect();
        // The server answers this name with an HTML page, which the service refuses because of its
        // content type.
        String url = server.url("notice.html");
        cache.queueDownload(url);
        Host.run();

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.getItem(url).cached);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(lastAnswer("ERROR").getStringExtra(APP + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        connect();
        // The download of this name never ends on its own, so only the cancel can stop the worker
        // thread.
        String url = server.url("stream");
        cache.queueDownload(url);
        // The system's part, played here as on a device: the downloader's worker thread fetches the
        // endless live stream while the cancel reaches the same downloader on the main thread.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        final File file = new File(cache.getFilePath(url));
        // Waits until bytes have been written, so the cancel lands in the middle of the transfer.
        await(() -> file.length() > 0);
        cache.cancelDownload(url);
        // The cancel intent that cancelDownload started is delivered to the same downloader with
        // start id 2 while start 1 is still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // join gives up after 5000 ms, and the isAlive check below then fails instead of the test
        // hanging.
        worker.join(5000);
        downloader.onDestroy();
        Host.run();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(file.exists());
        // A cancel ends in CANCELLED with the partial file deleted, and it is not broadcast as an
        // error.
        assertNull(lastAnswer("ERROR"));
    }

    @Test
    public void cancelWithOnlyItsActionStopsTheDownloader() {
        connect();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel carries no FROM_URI extra and reaches a downloader with nothing running.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 1);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        connect();
        String url = server.url("evening.wav");
        cache.queueDownload(url);
        Host.run();
        // The path of the first download is kept to check that it is deleted after the overwrite.
        File first = new File(cache.getFilePath(url));

        // A download that overwrites goes to a new file, and the old one is deleted.
        app.startService(command("DOWNLOAD", url).putExtra(APP + "extra.OVERWRITE", true));
        Host.run();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        assertFalse(first.exists());
        assertEquals(first.getPath(), lastAnswer("DELETED").getStringExtra(APP + "extra.TO_PATH"));

        // Cleared so the await below waits for the DELETE command's answer, not the overwrite's.
        answers.clear();
        app.startService(command("DELETE", url));
        await(() -> lastAnswer("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), lastAnswer("DELETED").getStringExtra(APP + "extra.TO_PATH"));
        // The item itself stays in the index, READY but not cached.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertFalse(cache.getItem(url).cached);
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsReported() throws Exception {
        connect();
        String url = server.url("evening.wav");
        cache.queueDownload(url);
        Host.run();
        File file = new File(cache.getFilePath(url));
        cache.deleteCached(url);
        // The service is destroyed right after the delete starts; the DELETED answer and the file
        // removal must still follow.
        cache.onDestroy();
        await(() -> lastAnswer("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void oldCacheFileIsMergedOnceAndDeleted() throws Exception {
        String url = server.url("night.wav");
        // The old entry points at a file on shared storage that the test never creates, so the
        // merge does not need the file to exist.
        String path = new File(Environment.getExternalStorageDirectory(), "night.wav").getPath();
        writeOldFile(url, path);
        connect();
        // The old index is deleted once its entries are merged, which is what await waits for.
        await(() -> !app.getFileStreamPath(OLD_FILE).exists());
        assertTrue(cache.getItem(url).cached);
        assertEquals(path, cache.getItem(url).fileName);

        // Once merged, the old file's name is not loaded again.
        String other = server.url("evening.wav");
        writeOldFile(other, path);
        cache.loadIfNotFound(OLD_FILE);
        Host.run();
        // The new entry is not taken in and the old file stays on disk, because that name was
        // merged before.
        assertFalse(cache.isQueued(other));
        assertTrue(app.getFileStreamPath(OLD_FILE).exists());
    }

    @Test
    public void downloadEndingAfterAFileSwitchIsRecordedInItsFile() throws Exception {
        connect();
        String url = server.url("night.wav");
        cache.queueDownload(url);
        // The current index changes while the download is still queued, and Host.run then finishes
        // it.
        cache.setCurrentFile("other_cache.dat");
        Host.run();

        // The finished download is recorded in SHARED_FILE, the index that was current when it was
        // queued, read back from disk here.
        CacheItem item = AudioCacheMap.load(app, SHARED_FILE).getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(new File(item.fileName).exists());
        assertEquals(item.fileName, lastAnswer("DOWNLOADED").getStringExtra(APP + "extra.TO_PATH"));
        // The now-current index does not hold the uri as queued.
        assertFalse(cache.isQueued(url));
    }

    @Test
    public void autoplayStartsAfterTheDownload() {
        connect();
        final String url = server.url("morning.wav");
        final List<CacheItem.CacheState> statesWhenPlayed = new ArrayList<CacheItem.CacheState>();
        // A global receiver, because the PendingIntent sends an ordinary broadcast rather than a
        // local one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the item's state at the moment the play broadcast arrives.
                statesWhenPlayed.add(cache.getItem(url).state);
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);

        // Passing true together with the play PendingIntent makes the service send it once the
        // download ends.
        assertTrue(cache.download(url, false, true, play));
        Host.run();
        // Exactly one play, sent when the item was already DOWNLOADED.
        assertEquals(Arrays.asList(CacheItem.CacheState.DOWNLOADED), statesWhenPlayed);
    }
}
