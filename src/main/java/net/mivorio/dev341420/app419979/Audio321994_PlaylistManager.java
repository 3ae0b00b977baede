/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the branch from the
 * intent action. loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader,
 * and the expand branch builds a new playlist with a Playlist.PlaylistExpander. The latest
 * playlist is kept in a static field that the load and expand branches set and the expand and save
 * branches read. Every status change is written both to a volatile field and to SharedPreferences,
 * so the static isLoading/isExpanding/isSaving queries can read it without a service instance.
 * Cancel requests are handled in onStartCommand on the main thread, so they take effect while a
 * queued job is still running.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321994_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.";

    private static final String ACTION_CANCEL = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS";
     * setStatus writes it and getStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_IDENTIFIER = "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the same value as the persisted status; broadcastError and the not-loaded broadcast
     * send its name as the failure reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance: an expand or save request
     * handled by a later instance still sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    public Audio321994_PlaylistManager() {
        super("Audio321994_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio321994_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception, and only the staleness and
     * exception paths set a status here. A cancelled or failed load leaves LOADING in place for
     * onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancellation is tested right after load, so a loader cancelled from
                // onStartCommand or onDestroy never reaches readPlaylist.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // A negative age means the saved timestamp lies in the future, which is also
                // treated as stale. Example with maxAge = DAY_IN_MILLIS (86400000): a file stamped
                // two days earlier gives age 172800000 > 86400000, so the status becomes STALE and
                // null is returned.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // inform the service of the loaded playlist
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O errors.
                // FileNotFoundException must be caught before IOException because it is a
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * EXPANDING also counts as loading, so callers treat an expansion in progress as a playlist
     * not yet ready.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion may end with a save when
        // SAVE_AFTER_EXPANDING was set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the instance field, so it works from any component
        // and reports UNKNOWN before any status has been written. The stored string must be a
        // PlaylistStatus constant name, as setStatus writes it.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_IDENTIFIER, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts that loading, expanding or saving the playlist failed or was cancelled
     *
     * @param filename optional name of playlist file
     * @param playlistId optional playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent so receivers can tell the failure kind, such as ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so onDestroy sees a loader that is saving and leaves
        // it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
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
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_IDENTIFIER, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a static getStatus call made right after returns
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if not saving, stop loading
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is left running so the file write can finish.
            // Otherwise a running or pending load is marked CANCELLED, which loadPlaylist detects
            // after load returns.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // stop expanding if it is in progress
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation is handled here because onStartCommand runs on the main thread
            // immediately, while onHandleIntent would only see this intent after the current job
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy; the cancelled flag stays set
                // for the rest of this instance's life.
                stopSelf();
            }
        }
        // super still queues the intent, so a cancel intent also reaches onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit defaults to one day; createLoadIntent passes 0
                // to accept a file of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancelled flag and the loader and expander states are all checked, because a
                // cancel may land either before or during loading.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // playlist successfully loaded
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();

                    // playlist not loaded: broadcast reason
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist initialPlaylist = getCurrentPlaylist();
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = initialPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent; all four ids are
                // resolved to string arrays passed to expander.expand.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this job started stops it here, before the
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (initialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id, title, author, description, link
                            // and image of the current one.
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = initialPlaylist.author;
                                expander.description = initialPlaylist.description;
                                expander.link = initialPlaylist.link;
                                expander.ownerClassName = initialPlaylist.ownerClassName;
                                expander.image = initialPlaylist.image;
                                // expand takes the four arrays and build produces the new
                                // Playlist. The author, description, link, owner class name and
                                // image were copied from the current playlist first so they carry
                                // over.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // The expander is checked after expand returns, because a cancel may arrive while
                // it runs and the result must then be discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // inform the service that the current playlist has been expanded
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // playlist successfully expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before the broadcast, and
                        // before any save, so savePlaylist writes the expanded version.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on this same worker thread after the expanded broadcast, so
                    // its SAVED or error broadcast always follows it.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the current playlist is read, so a concurrent isSaving call
                // reports true for the whole request.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the shared prefix of this service's action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
