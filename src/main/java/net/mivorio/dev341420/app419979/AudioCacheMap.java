/*
 * Holds each key's CacheItem and converts the whole map to and from a JSON index file. It hands
 * out only copies, so callers never alter a stored item. Setters create an item for an unknown
 * key, while getters answer with an empty item instead. Giving a key a new file path deletes the
 * file it replaced, and merging copies another map's items in one by one.
 */
package net.mivorio.dev341420.app419979;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's items by key (the track URI). AudioCacheService changes it on the main
 * thread while the screens' sync tasks and the saver read it on others, so every access holds
 * the map's lock; the listeners are called outside it.
 *
 * A cache index file (in the app's files dir) is a JSON object with one member per key:
 * {"http://host/track.wav": {"state": "DOWNLOADED", "cached": true, "fileName": "/path", "progress": 0}}.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /** A placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every status change, from the thread that made it. */
    public volatile AudioCacheController.AudioCacheListener statusListener;
    /** Told when the map deletes a file it no longer points to. */
    public volatile CacheDeleteListener deleteListener;

    /**
     * Guarded by this object's lock. Items are never removed, only created by item() or replaced
     * by merge.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads a cache index file; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined with no separator. This is
                // harmless for JSON, because a line break can only fall in whitespace between
                // tokens.
                text.append(line);
            }
        }
        JSONObject json = new JSONObject(text.toString());
        // A loaded map has no delete listener. The caller has to set one if file deletions should
        // be reported.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            // valueOf throws IllegalArgumentException for a state name the enum does not define. A
            // missing member makes the getString or getBoolean call throw JSONException.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes the map to a cache index file, replacing it. */
    public void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built while holding the lock, and the file is written after releasing it.
        // Setters from other threads therefore wait only for the copy, not for the disk.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE truncates any existing file, so the index always holds exactly the current
        // items.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        // A fresh object every time. Changing the returned item never reaches the map, and an
        // unknown key gets the empty item's values.
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(key);
        if (item != null) {
            copy.state = item.state;
            copy.cached = item.cached;
            copy.fileName = item.fileName;
            copy.progress = item.progress;
        }
        return copy;
    }

    /** NONE for an unknown key. */
    public synchronized CacheItem.CacheState getStatus(String key) {
        // The lock is reentrant, so calling the synchronized getItem while already holding it is
        // fine.
        return getItem(key).state;
    }

    /**
     * Creates the item when the key is unknown. The status listener is told when the item is
     * new or its state differs.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            // changed is computed before item() can create the entry. Example: for an unknown key,
            // containsKey is false, so changed is true even though the new item's state is then
            // simply overwritten.
            changed = !items.containsKey(key) || item(key).state != status;
            item(key).state = status;
        }
        // The volatile field is read once, so the null check and the call see the same listener
        // even if another thread replaces it in between.
        AudioCacheController.AudioCacheListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    /** The path of the key's file, or "" for none. */
    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    /** The downloaded file of the key while it is marked cached and is still there, else null. */
    public synchronized File getCachedFile(String key) {
        // For a key with no file, the path is "" and isCached is false, so the result is null.
        File file = new File(getFilePath(key));
        return isCached(key) && file.exists() ? file : null;
    }

    /**
     * A new path is chosen for every download, so a file that the key pointed to before and that
     * is still there is deleted, and the delete listener told.
     */
    public void setFilePath(String key, String filePath) {
        String oldPath;
        synchronized (this) {
            // The old and new paths are swapped under the lock, but the file is deleted after
            // releasing it, so disk I/O does not block other callers.
            oldPath = item(key).fileName;
            item(key).fileName = filePath;
        }
        File oldFile = new File(oldPath);
        // Example: an old path "/a/1-x-t.wav" replaced by "/a/2-x-t.wav" deletes the first file if
        // it exists. An old "" or the same path deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(filePath) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, oldPath, deleted);
            }
        }
    }

    /** A path in the cache directory that no download has used: time, key and the URL's file name. */
    public String createFilePath(String key) {
        String name = System.currentTimeMillis() + "-" + Integer.toHexString(key.hashCode())
                + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    /** The app's own cache folder on external storage (no storage permission needed from API 19). */
    public String getCacheDirectory() {
        // The path is built directly from the storage root. Nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev341420.app419979/cache/audio").getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Copies the items of other into this map; where both hold a key, the item of other wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        // Copies are taken under other's lock alone, and this map's lock is taken only after that
        // lock is released. The two locks are never held together, so two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            for (String key : other.items.keySet()) {
                copies.put(key, other.getItem(key));
            }
        }
        synchronized (this) {
            // Replaced items are not reported to the status listener, and no old files are
            // deleted, unlike setStatus and setFilePath.
            items.putAll(copies);
        }
    }

    /** The key's item, created when the key is unknown. Called with the lock held. */
    private CacheItem item(String key) {
        // Precondition: the caller holds the lock, since this method both reads and inserts into
        // the unsynchronized HashMap.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }
}
