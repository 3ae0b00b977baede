/*
 * Holds an audio screen's track list with the current index and its shuffle, repeat and playback
 * modes, plus two helpers around it. PlaylistExpander builds a Playlist from a screen's parallel
 * resource arrays on a worker thread, fetching remote M3U lists, and another thread can cancel it.
 * PlaylistLoader saves a Playlist to a two-line file in the app's files dir and reads it back: the
 * header through load(), then the body through readPlaylist(). Track access, index moves and
 * shuffling synchronize on the Playlist, and the saver takes the same lock while copying tracks.
 */
package net.mivorio.dev341420.app419979;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen, the current one and the modes that choose the next. A screen and
 * the player service may share one instance, so the tracks and the current index are read and
 * changed under the playlist's lock.
 */
public class Playlist {

    /** Stored by name: renaming a constant loses the stored mode. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Stored by name: renaming a constant loses the stored mode. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why next() is called: the user asked for it, or the current track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type of a remote M3U list. */
    private static final String M3U = "m3u";

    /** The playlist's identity, e.g. "Audio321988/playlist_662281_647135_321988". */
    public String id;
    public String title;
    /** The asset folder that the file names of asset tracks are relative to. */
    public String folder;
    /** The class name of the screen that shows the playlist, which the player's notification opens. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set from outside the class; PlaylistAdapter reads it to mark the current row and to pick the
     * pause, resume and stop entries.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String author;
    public String image;
    public String description;
    public String link;

    /**
     * Kept as passed, not copied: the callers shown hand in a fresh list, and shuffle() reorders
     * it in place.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; it is also where next() leaves the index after the last track
     * ends without repeat.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
    }

    /** True when one of the files is of type m3u: the playlist is built by expanding it. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // The types array is read at each files index, so it must be at least as long as the files
        // array.
        for (int i = 0; i < files.length; i++) {
            if (M3U.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to check: a playlist holds no state that can go out of step. */
    public static void checkConsistency() {
    }

    public synchronized int size() {
        return items.size();
    }

    /** The track at the index, or null for an index that is not valid. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // No range check: an index outside the list stays stored, and getCurrentItem then returns
        // null.
        currentIndex = index;
    }

    /** The current track, or null when there is none. */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        // The -1 check keeps index -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The uri of the track at the index, or null for an index that is not valid. */
    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the same track, -1 when the playlist has none. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a track appears twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with the uri, -1 when the playlist has none. */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // A null or different-sized playlist fails at once; otherwise tracks are compared position
        // by position with AudioItem.areSame.
        int size = size();
        if (other == null || other.size() != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** This playlist, or one with the same id, tracks in the same order and current index. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // All three must hold: same id, same track order and same current index, so moving the
        // current track makes the playlists differ.
        return isSamePlaylist(playlist) && hasSameOrder(playlist)
                && getCurrentIndex() == playlist.getCurrentIndex();
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public synchronized void shuffle() {
        // The current track is taken before shuffling and looked up after: current B in [A, B, C]
        // shuffled to [B, C, A] gives index 0. With no current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the track before; from the first, to the last only when all tracks repeat. */
    public synchronized void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With 5 tracks at index 0: repeat all gives 4, and any other mode stays at 0; from -1 the
        // same branch applies.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the track after. A track that ends is played again when one track repeats. After
     * the last track comes the first when all tracks repeat; otherwise the user stays on the last,
     * and a last track that ends leaves no current track (-1).
     */
    public synchronized void next(AdvanceReason reason) {
        // A track that ends under one-track repeat keeps its index so it plays again, while a
        // manual skip still moves on. With no current track the call falls through and moves to
        // index 0.
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED
                && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With 3 tracks at index 2 and repeat off: MANUAL stays at 2 and TRACK_ENDED gives -1;
        // from -1 any call gives 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.TRACK_ENDED) {
            currentIndex = -1;
        }
    }

    /**
     * Builds a playlist. A screen builds its own from its resource arrays (withResources), or an
     * empty one that names the playlist for its manager; the manager expands the arrays into the
     * tracks (expand), fetching each M3U list. The path is the playlist's id and asset folder.
     * Another thread may cancel an expansion; a cancelled or failed one builds null.
     */
    public static class PlaylistExpander {

        public String path;
        /** The screen that shows the playlist. */
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String author;
        public String image;
        public String description;
        public String link;

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand() and
         * addEntries() at their next check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a screen, which sets the path, owner and modes. */
        public PlaylistExpander(Context context) {
        }

        /** For a manager, which expands the playlist of the id and title. */
        public PlaylistExpander(String id, String title) {
            // The id also serves as the path, which build() uses for both the id and the asset
            // folder.
            this.path = id;
            this.title = title;
        }

        /** Adds the tracks of the screen's four parallel resource arrays. */
        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per entry of the parallel arrays, and for an m3u entry one track per entry
         * of the list it fetches. Runs on a worker thread; stops when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // After a cancel this leaves the state CANCELLED, so the loop below never starts.
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // Cancellation is checked before each entry; tracks already added remain in the
                // list.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // Locale.ROOT keeps the upper-casing the same in every locale; a type name
                    // that matches no constant throws IllegalArgumentException, which is not
                    // caught here.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT));
                    if (type == AudioItem.TrackType.M3U) {
                        // A malformed URL is an IOException too, so it marks the expansion failed.
                        addEntries(new URL(files[i]), descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Does not overwrite a cancel that arrived during the loop.
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                // Any network or URL error fails the whole expansion, and build() then returns
                // null even for tracks already added.
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * One remote file per entry of the list, relative entries resolved against the list's
         * URL; the title comes from the entry's #EXTINF line, else it is the entry itself.
         */
        private void addEntries(URL list, String description) throws IOException {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The whole list is read into memory first; a cancel stops the reading between
            // buffers, and the text read so far is still parsed.
            try (InputStream in = list.openStream()) {
                byte[] buffer = new byte[4096];
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
            }
            String entryTitle = null;
            // Splitting on \n and trimming handles both LF and CRLF files, as trim() drops the
            // trailing \r.
            for (String line : text.toString("UTF-8").split("\n")) {
                line = line.trim();
                // #EXTINF:120,Band - Song gives the title Band - Song; without a comma, indexOf
                // gives -1 and the whole line becomes the title.
                if (line.startsWith("#EXTINF:")) {
                    entryTitle = line.substring(line.indexOf(',') + 1);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(list, line).toString(),
                            entryTitle != null ? entryTitle : line, description, AudioItem.TrackType.URL));
                    // A title applies only to the next entry, not to later ones.
                    entryTitle = null;
                }
            }
        }

        /** The playlist, shuffled when the shuffle mode says so; null when cancelled or failed. */
        public Playlist build() {
            // Reading the state also covers a cancel that arrived after expand() finished.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // The copy keeps later changes to the expander's list out of the playlist; the path is
            // both the id and the asset folder.
            Playlist playlist = new Playlist(path, title, path, new ArrayList<AudioItem>(items));
            // Unset modes keep the playlist's defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.author = author;
            playlist.image = image;
            playlist.description = description;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            // No track is current yet, so the shuffled playlist keeps index -1.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Called from another thread; expand() stops at its next step. */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** A cancel stays; synchronized with cancel() so that none is lost. */
        private synchronized void setState(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Reads and writes a playlist file in the app's files dir. The file's first line is a header,
     * {"timestamp": save time in ms}, which load() reads alone so that a stale file's body is never
     * read; the second line is the body, which readPlaylist() reads: id, title, folder, author,
     * image, description, link, the owner screen, the modes and the items. Another thread cancels
     * through state.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final String TIMESTAMP = "timestamp";
        private static final String ITEMS = "items";

        /**
         * Public and volatile: another thread may set CANCELLED directly, and setState never
         * overwrites it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time in ms, set by load() and save(). */
        public long timestamp;

        /**
         * null for a loader made for a load; save() needs a playlist.
         */
        private final Playlist playlist;
        /**
         * Set by load(); readPlaylist() reopens the file by this name, so it needs load() first.
         */
        private String fileName;

        /** For a load. */
        public PlaylistLoader() {
            this(null);
        }

        /** For a save of the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header; FileNotFoundException when the file is missing. */
        public void load(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            setState(LoaderState.RUNNING);
            try (BufferedReader reader = open(context)) {
                // Only the first line is parsed; a header without a timestamp throws
                // JSONException, which is reported as an IOException like every other failure.
                timestamp = new JSONObject(readLine(reader)).getLong(TIMESTAMP);
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /** Reads the body of the file that load() read the header of. */
        public Playlist readPlaylist(Context context) throws IOException {
            setState(LoaderState.RUNNING);
            try (BufferedReader reader = open(context)) {
                // Skips the header; for an empty file this gives null, and the body read below
                // then throws EOFException.
                reader.readLine();
                JSONObject body = new JSONObject(readLine(reader));
                JSONArray array = body.getJSONArray(ITEMS);
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                            string(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    item.genre = string(entry, "genre");
                    items.add(item);
                }
                Playlist result = new Playlist(string(body, "id"), string(body, "title"), string(body, "folder"), items);
                result.author = string(body, "author");
                result.image = string(body, "image");
                result.description = string(body, "description");
                result.link = string(body, "link");
                result.ownerClassName = string(body, "ownerClassName");
                result.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                setState(LoaderState.FINISHED);
                return result;
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /** Writes the header with the time of now, then the body. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of the name; closing the writer in
            // try-with-resources flushes the text.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray array = new JSONArray();
                // The tracks are copied under the playlist's lock, the same one its methods take,
                // so a shuffle cannot reorder them mid-copy.
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        // JSONObject.put with a null value leaves the key out, and string() reads
                        // an absent key back as null, so null fields survive the round trip.
                        array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                .put("description", item.description).put("type", item.type.name())
                                .put("artist", item.artist).put("album", item.album)
                                .put("year", item.year).put("genre", item.genre));
                    }
                }
                JSONObject body = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("author", playlist.author)
                        .put("image", playlist.image).put("description", playlist.description)
                        .put("link", playlist.link).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put(ITEMS, array);
                // The time is taken just before writing, and the same value goes into both the
                // header and the field.
                timestamp = System.currentTimeMillis();
                // Each JSONObject prints on one line, since newlines inside strings are escaped,
                // so the file is always exactly a header line and a body line.
                writer.write(new JSONObject().put(TIMESTAMP, timestamp) + "\n" + body + "\n");
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /** The load, read or save failed. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        }

        /** The next line; a file that ends early is an error. */
        private String readLine(BufferedReader reader) throws IOException {
            // EOFException is an IOException, so a truncated file fails like any other read error.
            String line = reader.readLine();
            if (line == null) {
                throw new EOFException(fileName);
            }
            return line;
        }

        /** null for a missing value. */
        private static String string(JSONObject object, String name) throws JSONException {
            // isNull is true both for an absent key and for JSON null.
            return object.isNull(name) ? null : object.getString(name);
        }

        /** A cancel stays. */
        private void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Marks the failure and returns the exception for the caller to throw, keeping each catch
         * to one line.
         */
        private IOException failed(IOException e) {
            setState(LoaderState.FAILED);
            return e;
        }
    }
}
