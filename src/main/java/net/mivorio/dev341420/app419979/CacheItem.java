/*
 * Holds one entry as a plain mutable record with public fields, defaulting to NONE, not cached, an
 * empty file name and zero progress. empty() returns such a fresh instance each time, so a caller
 * may change it freely.
 */
package net.mivorio.dev341420.app419979;

/**
 * One entry of an AudioCacheMap: the download state of a track, whether its file is kept, and
 * where that file is. The map hands out copies, so an item read on one thread is not changed
 * under it by another.
 */
public class CacheItem {

    /**
     * Download states (set by AudioCacheService) and playback states (set by the screens).
     * Cache index files store them by name().
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean cached;
    /** The absolute path of the downloaded file, or "" when none was chosen. */
    public String fileName = "";
    /**
     * Set and read by other classes; nothing here bounds its range.
     */
    public int progress;

    /** A new item with no state, no file and nothing cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
