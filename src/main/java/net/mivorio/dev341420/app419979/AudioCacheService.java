/*
 * Runs as an Android service that keeps one working AudioCacheMap for the current cache file and
 * drives separate loader, saver, updater and downloader services through intents, then reacts to
 * their results over local broadcasts. Public methods and onStartCommand queue or cancel
 * downloads, delete files, switch files and request saves. Four inner receivers apply the results
 * to the working map, keep the pending-key set and the active-download count, and re-broadcast
 * AudioCache events. A static registry maps cache file names to maps, so a name passed in an
 * intent can be matched to its map. A save starts on a file switch, on destroy, and when changes
 * are due as the last counted download ends; the service is in the foreground while downloads are
 * counted.
 */
package net.mivorio.dev341420.app419979;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file the working map belongs to; empty means no file has been chosen yet,
     * and setCurrentFile then merges instead of saving first. It is also stamped on each download,
     * so results can be matched to it.
     */
    private String currentFile = "";
    /**
     * Name whose save is in flight, or empty. While it is set, startSaver refuses a second save of
     * the same name, and saver results for any other name are ignored. Each SAVED, CANCELLED or
     * ERROR result for it clears it.
     */
    private String savingFile;
    /**
     * Name whose load was started by startLoader, or empty. It stops the same load from being
     * started twice and filters loader CANCELLED results and non-merge FILE_NOT_FOUND and ERROR
     * results. A LOADED result for the current file clears it.
     */
    private String loadingFile;
    /**
     * A name to load once the running save ends. After any save result it is loaded and reset, and
     * startLoader clears it when it loads that name directly.
     */
    private String nextFile = "";
    /**
     * A save is due only while lastChangeTime is later than lastSaveTime. lastChangeTime moves on
     * every item status change and every load; lastSaveTime moves only when the saver reports
     * SAVED for savingFile, to saveStartTime, so a change made while that save ran is still due.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Keys whose downloads this service tracks. A key is added when a download starts here or a
     * DOWNLOADING broadcast is matched. The set goes back to null once emptied, so null and empty
     * mean the same.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download(). Each matching terminal result lowers it, and it
     * is clamped at zero; reaching zero starts a save if one is due and leaves the foreground.
     * Example: two downloads give 2, the first DOWNLOADED gives 1 with the notification kept, and
     * the second gives 0.
     */
    private int activeDownloads;
    /**
     * Static registry from cache file name to map, shared by every instance of the service.
     * putCacheMap creates it on first use, and nothing here resets it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is passed to
     * each map this service creates and attached to each registered map it adopts.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public final void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                notifyDeleted(key, filePath);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The working map that all item calls go to. It starts empty and unnamed. switchFile (through
     * setCurrentFile or a LOADED result) and a merge load replace it, and onDestroy sets it to
     * null, which the public getters answer with defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    private AudioCacheController.AudioCacheListener listener;

    /**
     * Every status change in the working map passes here. It first marks a change as due for
     * saving, then broadcasts STATUS_CHANGE, then forwards to the external listener if one is set.
     */
    private AudioCacheController.AudioCacheListener statusListener = new AudioCacheController.AudioCacheListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            notifyStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    LocalBroadcastManager broadcastManager;

    // Receives broadcasts sent by FileDownloader
    private FileDownloaderReceiver downloaderReceiver;

    // Receives broadcasts sent by AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;

    // Receives broadcasts sent by AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receives broadcasts sent by AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null. A null
     * or empty name is ignored, so no entry ever has an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns the registered map for a name. The result is null for a null or empty name, for an
     * unknown name, or when nothing was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap value = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(filename);
        }
        return value;

    }

    /**
     * Starts a save of the working map under the current file only when a change is newer than the
     * start of the last confirmed save. With no current file, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that a file was not found or has already been
     * merged, under the key notfound_ followed by the name; loadIfNotFound reads the same key and
     * skips such files. Example: the name a.cache gives the key notfound_a.cache.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Starts the saver service for a name. The intent carries only the name, so the map is first
     * registered under it. saveStartTime is taken just before the start, so a status change made
     * during the save stays newer than the lastSaveTime that SAVED will set. Empty names, a null
     * map and a repeat of the save still running are skipped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }

        if (filename.equals(savingFile)) {
            return;
        }

        Intent saver = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, cacheMap);
        saver.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saver);

    }

    /**
     * Makes the named file current. When no map is registered for it, a fresh map becomes the
     * working map, is registered, and a load is started to fill it. Otherwise the registered map
     * is adopted with this service's listeners attached; with autoload, a different working map is
     * first merged into it so its items are kept.
     */
    private void switchFile(String filename, boolean autoload) {

        AudioCacheMap filenameMap = getCacheMap(filename);
        // The delete listener is passed to the constructor, so only the status listener is set
        // afterwards.
        if (filenameMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            filenameMap.deleteListener = mapDeleteListener;
            filenameMap.statusListener = statusListener;
            // Without autoload the old working map is simply replaced; setCurrentFile saves it
            // under its old name before switching.
            if (autoload && cacheMap != null && filenameMap != cacheMap) {
                filenameMap.merge(cacheMap);
            }

            cacheMap = filenameMap;

        }
        currentFile = filename;
    }

    /**
     * True while a change happened after the start of the last confirmed save. Both times start at
     * zero, so nothing is due until the first change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate for Android O and later.
            // Ongoing plus alert-once gives a single quiet notification that stays while progress
            // updates rewrite it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one has low importance, is hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initialiser already made a map; AudioCacheMap.EMPTY is replaced as well, so
        // the status listener below is not attached to the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // clears it, so this instance never registers one twice.
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("net.mivorio.dev341420.app419979.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("net.mivorio.dev341420.app419979.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("net.mivorio.dev341420.app419979.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("net.mivorio.dev341420.app419979.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("net.mivorio.dev341420.app419979.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saveIntentFilter = new IntentFilter("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast.SAVED");
            saveIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast.CANCELLED");
            saveIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saveIntentFilter);
            // Resetting the in-flight name lets startSaver accept any file again.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.LOADED");
            loadIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.CANCELLED");
            loadIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadIntentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.SAVED");
            updateIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.CANCELLED");
            updateIntentFilter.addAction("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updateIntentFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result arriving during teardown reaches the map being
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFile was cleared, so an earlier save of the same file cannot block this
        // one. With the saver receiver gone, this save's SAVED result is not seen and lastSaveTime
        // does not move.
        saveIfChanged();
        // Listeners are detached because the map can remain in the static registry after the
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by action. Every path returns START_NOT_STICKY, so the system does not recreate
     * the service after killing it unless a new start is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev341420.app419979.AudioCache.action.START")) {
            // We really don't need to do anything here.
        } else if (action.equals("net.mivorio.dev341420.app419979.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current file. If both are
            // empty, saveCache gets the empty or null name and startSaver does nothing.
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // confirmed save; without it a save is requested every time.
            boolean onlyIfNeeded = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfNeeded || hasPendingChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("net.mivorio.dev341420.app419979.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("net.mivorio.dev341420.app419979.AudioCache.action.SET_ITEM")) {
            // No implementation here
        } else if (action.equals("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, so a bare DOWNLOAD neither overwrites nor
            // autoplays.
            String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev341420.app419979.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
            // The boolean result is not used on this path; the outcome arrives as DELETED or ERROR
            // broadcasts.
            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the working map under the given name, whatever file it was loaded for; startSaver also
     * registers the map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use, because it is set to null whenever it empties.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message. It is used for loader and
     * saver failures and for downloader errors that carry no text.
     */
    final void notifyError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Starts the loader for a name unless the name is empty or that load is already running, and
     * records it as loadingFile. The loaded data is applied by the LOADED handler, not here.
     * Loading a name also removes it as the queued nextFile.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFile)) {
            return;
        }

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loader);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Forwards download progress to the working map; it does nothing once onDestroy has dropped
     * the map.
     */
    public final void setDownloadProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Broadcasts DOWNLOADED with the source key in FROM_URI and the local file in TO_PATH. It is
     * sent when the current map takes a download and when the updater reports a download recorded
     * into another file.
     */
    final void notifyDownloaded(String fromUrl, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", fromUrl);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Does nothing once onDestroy has dropped the working map; the same holds for setItemFlag.
     */
    public final void setItemStatus(String key, CacheItem.CacheState newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, newStatus);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, or is cached with its file still on disk
     * (status set to READY and ALREADY_IN_CACHE broadcast, with no download), or when a download
     * was started. Returns false when there is no working map, the key is empty, or the cache is
     * unavailable. A cached key whose file is gone, or any call with overwrite, falls through to a
     * new download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File f = new File(filePath);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.ALREADY_IN_CACHE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", fromUri);
                    statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(statusIntent);
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted and made foreground only for a download that is started. Each later
                // DOWNLOADED, CANCELLED or ERROR result lowers the count again.
                activeDownloads += 1;
                // The same notification id is used for every start, so repeated downloads update
                // one notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs also creates missing parent directories and leaves an existing directory
                // as it is.
                File cacheDir = new File(cacheMap.getCacheDirectory());
                cacheDir.mkdirs();
                // A new path is created and stored for the key before the downloader starts, so
                // TO_PATH below reads back the stored path.
                String filePath = cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri, filePath);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", fromUri);
                download.putExtra("net.mivorio.dev341420.app419979.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                download.putExtra("net.mivorio.dev341420.app419979.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now, so results arriving after a
                // file switch are seen as belonging to another file and are passed to the updater.
                download.putExtra("net.mivorio.dev341420.app419979.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("net.mivorio.dev341420.app419979.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("net.mivorio.dev341420.app419979.extra.OVERWRITE", false);
                // The downloader gets a list of MIME types to reject; text/html is the one type
                // listed, so an HTML page served in place of audio can be turned down.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("net.mivorio.dev341420.app419979.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(download);
                // Marked pending after the downloader is started, so a second call for the same
                // key returns true at the top without starting a second download.
                addPending(fromUri);
                result = true;
            }

        }

        return result;
    }

    /**
     * Also reached from the map delete listener and from deleteCached's callback, so each
     * successful delete ends in this broadcast.
     */
    final void notifyDeleted(String fromUri, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", fromUri);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Starts a merge-and-delete load of another cache file unless preferences mark it not found or
     * it is the current file. It bypasses startLoader, so loadingFile and its duplicate guard are
     * untouched, and the merge branch of the LOADED handler takes the result.
     */
    public final void loadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
                loader.putExtra("net.mivorio.dev341420.app419979.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Error broadcast carrying a readable message, with the key it concerns in FILE.
     */
    final void notifyErrorMessage(String url, String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILE", url);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Switches the working map to another cache file. The same name does nothing. With a map and a
     * current file, the map is registered and saved under the old name, then the new file is taken
     * without merging. With a map but no current file, switchFile merges the unnamed map into the
     * file's registered map if one exists; otherwise a fresh map and a load replace it. With no
     * map, the switch is made without merging. An empty name is ignored.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    switchFile(filename, true);
                    return;
                }
            }
            switchFile(filename, false);
        }
    }

    /**
     * True only for keys in the pending set; a null key or a missing set gives false.
     */
    final boolean isPending(String key) {
        boolean result = false;
        if (pendingDownloads != null && key != null) {
            result = pendingDownloads.contains(key);
        }
        return result;
    }

    /**
     * A plain download with no overwrite and no autoplay; returns whatever download returns.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel to the downloader only for a key whose status is QUEUED or DOWNLOADING. The
     * outcome comes back as a CANCELLED broadcast, which FileDownloaderReceiver applies.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.mivorio.dev341420.app419979.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("net.mivorio.dev341420.app419979.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the key was cached and the cache is available, even though deleting an
     * existing file finishes later and may fail; that outcome arrives as DELETED or ERROR. If the
     * file is already gone, the item is marked uncached and READY at once, with no broadcast. An
     * empty stored path still returns true and changes nothing.
     */
    public final boolean deleteCached(final String fromUri) {
        boolean success = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && CacheSettings.isCacheAvailable() && cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Held here, because onDestroy() drops the working map before a delete may end.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            // On success the item stays in the map, uncached and READY, so a later
                            // download() call for it starts a new download.
                            if (deleted) {
                                map.setCached(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                notifyDeleted(fromUri, filePath);
                            } else {
                                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            success = true;
        }

        return success;
    }

    /**
     * Falls back to CacheItem.empty() once the working map is gone.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * True for any key the working map holds, whatever its status, including READY or cached
     * items.
     */
    public final boolean isQueued(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when there is no working map.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * A stored file name as a path: an absolute path is returned as it is, a bare name is taken
     * to be in the cache directory.
     */
    public final String getCachedFilePath(String fileName) {
        // Example: with cache directory /d, song.mp3 becomes /d/song.mp3, while /x/song.mp3 is
        // returned unchanged. Without a working map every name is returned as it is.
        if (cacheMap != null && !new File(fileName).isAbsolute()) {
            return new File(cacheMap.getCacheDirectory(), fileName).getPath();
        }
        return fileName;
    }

    final void notifyLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void notifyCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void notifyStatusChanged(String key, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name.
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.STATUS", status.name());
        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Applies FileDownloader broadcasts. The working map takes a result when its
     * AUDIO_CACHE_FILENAME tag equals the current file or the map already holds the key. Other
     * results are ignored, except that DOWNLOADED for another file is forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String downloaderFile = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.AUDIO_CACHE_FILENAME");
            // A download started before a file switch carries the old name, so it is not current
            // even if the key is also in the new map.
            boolean isCurrentFile = downloaderFile != null && downloaderFile.equals(currentFile);

            if ("net.mivorio.dev341420.app419979.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String filePath = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads seen here but not started by this instance also become
                        // pending, yet activeDownloads is not raised for them.
                        addPending(fromUri);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String filePath = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                        // Autoplay fires here only for downloads the working map takes; for
                        // downloads of other files, the updater path sends it.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the key leaves the set below, because isPending would be
                        // false afterwards. A current-file result counts even when not pending:
                        // with the count at 0 it goes to -1, is clamped back to 0, and still
                        // triggers the save and stopForeground.
                        boolean updateCount = (isCurrentFile || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, filePath);
                        if (updateCount) {
                            activeDownloads -= 1;

                            // The save is started before stopForeground(true), which also removes
                            // the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If this isn't the current cache file, record the download in that file.
                    if (!isCurrentFile) {
                        final String filePath = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.TO_PATH");
                        // If the working map held the key, the block above has already counted the
                        // download down, so the updater's SAVED later only re-broadcasts
                        // DOWNLOADED. Otherwise the key stays pending until the updater reports.
                        if (downloaderFile == null || downloaderFile.isEmpty()) {
                            return;
                        }
                        if (fromUri == null || fromUri.isEmpty()) {
                            return;
                        }
                        if (filePath == null || filePath.isEmpty()) {
                            return;
                        }
                        // All downloader extras are copied, then the file name, key and path are
                        // set under the names the updater reads.
                        Intent updater = new Intent("net.mivorio.dev341420.app419979.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        updater.putExtras(intent.getExtras());
                        // When the current map took the download above, autoplay was started there.
                        if (cacheMap.hasItem(fromUri)) {
                            updater.removeExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY");
                        }
                        updater.putExtra("net.mivorio.dev341420.app419979.extra.AUDIO_CACHE_FILENAME", downloaderFile);
                        updater.putExtra("net.mivorio.dev341420.app419979.extra.KEY", fromUri);
                        updater.putExtra("net.mivorio.dev341420.app419979.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("net.mivorio.dev341420.app419979.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("net.mivorio.dev341420.app419979.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.TO_PATH");
                        String filename = "";
                        if (filePath != null) {
                            filename = filePath;
                            // Keeps only the last path part for the notification text, trying '/'
                            // first and then '\\'. Example: /data/cache/song.mp3 gives song.mp3; a
                            // path with no separator is used whole.
                            int sepPos = filename.lastIndexOf('/');

                            if (sepPos < 0) {
                                sepPos = filename.lastIndexOf('\\');
                            }

                            if (sepPos >= 0) {
                                filename = filename.substring(sepPos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posted under the same id as the foreground notification, so it replaces
                        // that notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Unlike DOWNLOADED, the key stays in the working map with status
                        // CANCELLED and is not marked cached.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Same counting rule as for DOWNLOADED: results for the current file and
                        // for pending keys lower the count.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String error = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is sent in the ERROR_MESSAGE extra, with
                        // the key in FILE. Otherwise a generic error with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            notifyError();
                        }
                        // The count falls here too, so an error ends the foreground state in the
                        // same way a completed download does.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results, but only for the name in savingFile; results for any other
     * name are dropped. Each accepted result clears savingFile and then starts the queued nextFile
     * load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }

            // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay due
            // and the next saveIfChanged tries again.
            if ("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results. MERGE_AND_DELETE selects how LOADED is handled: a merge
     * load folds another file into the current one, and a plain load adopts the current file's
     * map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        // Merge mode: the other file's registered map becomes the working map
                        // after the old working map's items are merged into it, and it is
                        // registered under the current file's name. The other file's stored copy
                        // is then deleted, the file is marked not found so loadIfNotFound skips it
                        // from now on, and its registry entry is dropped.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap filenameMap = getCacheMap(filename);
                            if (filenameMap != null) {
                                filenameMap.deleteListener = mapDeleteListener;
                                filenameMap.statusListener = statusListener;
                                if (filenameMap != cacheMap && cacheMap != null) {
                                    filenameMap.merge(cacheMap);
                                }
                                cacheMap = filenameMap;
                                putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete callback ignores the result.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Recording a change makes the next saveIfChanged write the merged
                                // map under the current file.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(filename);
                            }
                        }
                    } else {
                        // Plain mode acts only for the current file. switchFile with autoload
                        // adopts the map registered for that name and merges the working map into
                        // it when the two differ.
                        if (filename.equals(currentFile)) {
                            switchFile(filename, true);
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            // A load counts as a change, so the next saveIfChanged writes the
                            // merged state back.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                // CANCELLED is acted on only for the name in loadingFile, in either mode.
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only recorded, with no broadcast, so later merge
                // loads of it are skipped.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads send nothing. The file is not marked, so a later
                // loadIfNotFound may try it again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater results for downloads that were recorded into a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.PATH");
                    // Autoplay fires here only if the extra survived; FileDownloaderReceiver
                    // removes it when the working map has already handled the download.
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // A pending key is finished here and counted down like a direct DOWNLOADED. A
                    // key that the working map already finished is only re-broadcast as
                    // DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Updater cancellations only end the pending bookkeeping and the count; no
                    // broadcast is sent for them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same bookkeeping as for CANCELLED; an updater error sends no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
