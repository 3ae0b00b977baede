/*
 * Handles one finished download per intent on the worker thread, after onCreate has shown the
 * foreground notification it shares with AudioCacheSaver. It prefers the map that
 * AudioCacheService has registered under the file name, so the in-memory map and the file stay in
 * step, and it reads the file only when no map is registered. The entry for KEY gets its path, the
 * cached flag and the DOWNLOADED state, and then the whole map is written back.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache index file that is not the
 * service's current one (AUDIO_CACHE_FILENAME): in its registered map when there is one, else in
 * the file as read from the app's files dir (a new one when missing), and writes that file.
 * SAVED echoes every extra of the request, so AUTOPLAY and AUTOPLAY_INTENT come back with KEY and
 * PATH; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.KEY");
        Intent answer = new Intent("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.SAVED");
        // Copying every extra of the request first lets the SAVED answer carry KEY, PATH and the
        // autoplay extras without naming each one.
        answer.putExtras(intent);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing index file is not an error: the entry starts a fresh map, and save
                    // then creates the file.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setFilePath(key, intent.getStringExtra("net.mivorio.dev341420.app419979.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // The ERROR answer replaces the SAVED one and so drops every copied extra; KEY is put
            // back alone.
            answer = new Intent("net.mivorio.dev341420.app419979.AudioCacheUpdater.broadcast.ERROR");
            answer.putExtra("net.mivorio.dev341420.app419979.extra.KEY", key);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
