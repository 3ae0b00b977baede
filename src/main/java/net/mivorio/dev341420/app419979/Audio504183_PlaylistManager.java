/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome as a local broadcast and saves a PlaylistStatus name in private SharedPreferences, so
 * other components can poll progress through the static helpers. Load reads a file through a
 * PlaylistLoader, checks its timestamp against a maximum age and keeps the result in the static
 * lastPlaylist. Expand rebuilds lastPlaylist from four string-array resources through a
 * PlaylistExpander and can then save it, and save writes lastPlaylist to a named file. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading and around expanding.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504183_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the status, written by setStatus and read by
     * getStatus, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * onHandleIntent dispatches on these actions, but CANCEL does its work in onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.ERROR";

    /**
     * STATUS carries a PlaylistStatus name, and the RES_ID extras carry array resource ids that
     * the expand branch reads.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so a playlist loaded or expanded by one intent is still there for later expand and
     * save intents, even on a new service instance.
     */
    private static Playlist lastPlaylist;
    /**
     * Replaced for each load or save and kept in a field so that onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio504183_PlaylistManager() {
        // Name given to the worker thread that IntentService creates.
        super("Audio504183_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no limit, so the stored playlist is
     * never stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio504183_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common prefix of the action and broadcast strings; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.";
    }

    /**
     * Returns null when the load is stale, missing, fails or is cancelled. STALE, NOT_FOUND or
     * ERROR_LOADING is set for the first three, and otherwise the caller's LOADING status is left
     * in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a timestamp 1,000 ms before now with the 86,400,000 ms default is
                    // fresh, while a timestamp after now gives a negative age and is stale.
                    long age = now - playlistStore.timestamp;
                    // A non-positive maximum age means the stored playlist never goes stale
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and prints no stack trace, unlike other IO
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any component with a ContextWrapper, even when the service isn't running, and
     * returns UNKNOWN if nothing has been saved. valueOf throws IllegalArgumentException for a
     * stored name that isn't a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The current status name tells receivers which operation failed; the filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code seed the playlist that a later save or expand intent works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING before any
        // loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in playlistStore, and onDestroy skips cancelling it while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together. commit() blocks until the value is written,
     * so a getStatus call made after the broadcast sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers count EXPANDING as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set before any broadcast; onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, which lets a save
        // run to the end.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();   // cancel
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent; createLoadIntent always passes 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a cancel during the load wins even if a
                // playlist was read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // broadcast success
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getLastPlaylist see the new
                        // playlist.
                        lastPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // broadcast failure
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without an exception.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = lastPlaylist;
            // Holds the source id so that errors raised after expansion still name the playlist
            // they came from.
            String playlistId = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = playlist.id;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check and is then rejected by savePlaylist as
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources;
                // A cancel that arrives before expansion starts ends the intent here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null || (resources = getResources()) == null) {
                    playlist = null; // reported as ERROR_EXPANDING below
                } else {
                    // Author, image, description, link and owner class are copied from the source,
                    // then expand builds a new Playlist from the four parallel arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander == null) {
                        playlist = null;    // reported as ERROR_EXPANDING below
                    } else {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        expander.author = playlist.author;
                        expander.image = playlist.image;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expander.ownerClassName = playlist.ownerClassName;
                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }

                // A cancel raised during expansion takes precedence over the playlist that was
                // built.
                if (expander != null && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then lastPlaylist is replaced by the expanded
                    // playlist before the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // broadcast success
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Runs on the same worker thread after the expanded broadcast, moving the
                    // status through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the cancel reaches the
        // operation that is running instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which brings onDestroy's cancel checks into play.
            stopSelf();
        }
        // The cancel intent is still passed to super, so it is also queued and reaches the CANCEL
        // branch of onHandleIntent, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
