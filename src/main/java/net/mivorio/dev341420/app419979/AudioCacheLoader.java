/*
 * Background worker that loads one cache index file and reports the outcome as a local broadcast.
 * The action name ends in LOADED, FILE_NOT_FOUND or ERROR, so receivers tell the outcomes apart by
 * action, not by an extra.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named by FILENAME from the app's files dir for AudioCacheService.
 * The loaded map is registered with AudioCacheService.putCacheMap before LOADED is sent, because
 * the service takes it from there. Every answer carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.FILENAME");
        // Starts as LOADED and is replaced only when load throws. FileNotFoundException is caught
        // before its parent IOException, which is how a missing file is told apart from an
        // unreadable or malformed one.
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("net.mivorio.dev341420.app419979.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("net.mivorio.dev341420.app419979.extra.FILENAME", filename);
        // Defaults to false when the request did not set it, so the receiver can decide between
        // merging and replacing from the answer alone.
        answer.putExtra("net.mivorio.dev341420.app419979.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.mivorio.dev341420.app419979.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
