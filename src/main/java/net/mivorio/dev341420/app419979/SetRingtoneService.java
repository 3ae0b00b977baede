/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent opens the track
 * with open, writes it with copy into the public folder that getDirectory picks, registers the
 * copy through addToMediaStore, then sets the returned uri as the system default for the type. The
 * answer starts as ERROR and becomes RINGTONE_SET only when every step succeeds, and one local
 * broadcast is sent either way. Downloaded files are found through the static cache map that
 * AudioCacheService keeps under the shared index name.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound. It copies the track (a
 * bundled asset, or the downloaded copy of a remote track) to the shared Ringtones, Notifications
 * or Alarms folder, adds the copy to the media store and makes it the default sound of that type.
 * It answers with the RINGTONE_SET broadcast, or ERROR when the track cannot be copied (a remote
 * track that is not downloaded, a live stream, a missing asset) or set.
 *
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's folder, which asset uris are
 * relative to) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev341420.app419979.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    /** The cache index that the screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing RINGTONE_TYPE extra means a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String answer = ERROR;
        try {
            InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER));
            if (in != null) {
                // The copy is named after the last path segment of the track's uri, so an asset
                // "songs/bell.mp3" becomes "bell.mp3" in the chosen folder.
                File file = copy(in, new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)),
                        Uri.parse(item.uri).getLastPathSegment()));
                Uri uri = addToMediaStore(file, item, type);
                if (uri != null) {
                    // Only a uri that the media store accepted becomes the default; a null insert
                    // leaves the answer ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    answer = RINGTONE_SET;
                }
            }
        } catch (IOException e) {
            // The track cannot be read or written: ERROR
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category of an
        // intent has to appear in the filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The track's bytes: an asset at folder/uri (the uri alone when the folder is empty), or the
     * downloaded file of a remote track. Null for a track that is neither (a live stream, or a
     * track that is not downloaded).
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For folder "tones" and uri "bell.mp3" the asset path is "tones/bell.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // The map is null until a screen has registered it, and then no remote track is found.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        File file = item.isCacheable() && cacheMap != null ? cacheMap.getCachedFile(item.uri) : null;
        if (file != null) {
            return new FileInputStream(file);
        }
        return null;
    }

    /** Copies the stream into the file, replacing it, and closes the stream. */
    private static File copy(InputStream in, File file) throws IOException {
        try {
            // mkdirs creates the shared folder when it does not exist yet; if it is still missing,
            // FileOutputStream throws FileNotFoundException, which is an IOException.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return file;
        } finally {
            // Closing in finally covers both a finished copy and a failed read or write.
            in.close();
        }
    }

    /** Adds the file to the media store as a sound of the type; its uri, or null when refused. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // DATA holds the absolute path of the copy; the flags below mark the sound for exactly one
        // picker list and keep it out of music.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The shared folder for sounds of the type. */
    private static String getDirectory(int type) {
        // Any value other than notification or alarm, including an unknown type, picks the
        // Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
