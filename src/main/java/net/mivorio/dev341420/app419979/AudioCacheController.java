/*
 * A bound screen drives the download cache through these calls and hears back through
 * AudioCacheListener. Every item is keyed by track URI. The files named here are cache index
 * files, and the working cache is whichever index is current plus whatever has been merged into
 * it.
 */
package net.mivorio.dev341420.app419979;

import android.app.PendingIntent;

/**
 * What a bound screen asks of the download cache (AudioCacheService). Keys are track URIs.
 */
public interface AudioCacheController {

    /** Told of every status change of an item of the cache map. */
    interface AudioCacheListener {
        /**
         * key is the track URI whose item changed, and status is that item's state after the
         * change.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /** Makes filename (a cache index file of the app's files dir) the working cache. */
    void setCurrentFile(String filename);

    /** Merges an old cache index file into the working cache once, then deletes it. */
    void loadIfNotFound(String filename);

    /** Downloads fromUri into the cache; with autoplay, autoplayIntent is sent once it is there. */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    /** Deletes the cached file of fromUri. */
    boolean deleteCached(String fromUri);

    void setDownloadProgress(String key, int progress);

    boolean isQueued(String key);

    CacheItem getItem(String key);

    void setItemFlag(String key, boolean cached);

    void setItemStatus(String key, CacheItem.CacheState state);

    /** The path of a stored file name: an absolute path as it is, a bare name in the cache directory. */
    String getCachedFilePath(String fileName);
}
