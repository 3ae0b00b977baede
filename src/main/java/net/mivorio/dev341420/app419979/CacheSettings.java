/*
 * Three static checks read Environment.getExternalStorageState afresh on every call, so the
 * answers follow storage as it is mounted or removed. isCacheAvailable needs a writable mount,
 * isCacheEnabled also accepts a read-only one, and isAutoDownloadEnabled delegates to
 * isCacheAvailable.
 */
package net.mivorio.dev341420.app419979;

import android.os.Environment;

/**
 * What the download cache may do now. The app has no settings for it: the cache lives on the
 * shared external storage (AudioCacheMap.getCacheDirectory()), so every answer follows that
 * storage's state.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True while external storage is mounted for writing: only then can a download be written to
     * the cache or a cached file be deleted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while external storage can be read (also when mounted read-only): only then can the
     * cached files be found, so only then are items kept marked as cached.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        // Example: storage mounted read-only makes isCacheEnabled true but isCacheAvailable and
        // isAutoDownloadEnabled false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued items are downloaded again only while a download can be written, as for
     * isCacheAvailable().
     */
    public static boolean isAutoDownloadEnabled() {
        return isCacheAvailable();
    }
}
