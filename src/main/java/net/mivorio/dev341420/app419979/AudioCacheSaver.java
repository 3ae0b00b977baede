/*
 * Handles one save request at a time on the IntentService worker thread; onCreate puts the service
 * in the foreground before any intent is handled. onHandleIntent looks up the map shared through
 * AudioCacheService and writes it. It then answers with a local broadcast whose action ends in the
 * result word and that carries the same FILENAME, so a listener can tell which index file the
 * answer is about.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache index file in the
 * app's files dir, and answers SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each shows this
     * notification as soon as it is created. It goes when the service stops.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_downloads))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before onHandleIntent, so the notification is up in time for a service started with
        // startForegroundService.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered or save throws; only a save that completes turns
        // it into SAVED.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Example: a successful save sends the action ending in "broadcast.SAVED"; a missing map
        // or a failed write sends the same prefix ending in "broadcast.ERROR".
        Intent answer = new Intent("net.mivorio.dev341420.app419979.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
