/*
 * Runs playlist work as queued service commands: each load, expand or save intent is handled in
 * turn on the IntentService worker thread, while cancel requests arrive through onStartCommand on
 * the main thread and set volatile flags that the worker checks between steps. A load reads a file
 * through a PlaylistLoader and stores the result in the static currentPlaylist. An expand builds a
 * new playlist from that current one plus four string-array resources, and may then save it. A
 * save writes currentPlaylist to a file. Outcomes are recorded as a PlaylistStatus in shared
 * preferences, so static helpers can query progress from any context, and are announced by local
 * broadcasts.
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

/**
 * Loads, expands and saves playlists on a single background thread and reports
 * the results through local broadcasts.
 */
public class Audio321995_PlaylistManager extends IntentService {
    /**
     * Command actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, so
     * it can reach work already running on the worker thread.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.action.CANCEL";

    // These are the broadcast Intent actions we can send
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The error broadcast carries the status name current when it is sent, plus the filename or
     * playlist id when known.
     */
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager.broadcast.ERROR";

    // Parameters for the Intent
    private static final String EXTRA_FILENAME = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum age for a load; 0 or less turns the age check off, and when the extra is absent a
     * load uses MAX_PLAYLIST_AGE.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras name string arrays used for expansion; each defaults to 0 when
     * absent, so an expand intent must set all of them.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Name of the preferences file holding the persisted status; with a dot appended it is also
     * the prefix of every broadcast action here.
     */
    private static final String PREFERENCE_NAME = "net.mivorio.dev341420.app419979.Audio321995.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, so a load without an explicit maximum rejects
     * playlists older than one day.
     */
    static final long MILLISECS_PER_DAY = 86400000L;
    static final long MAX_PLAYLIST_AGE = MILLISECS_PER_DAY;

    /**
     * Static so the playlist outlives a single service instance; set by successful loads and
     * expands and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread; status mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio321995_PlaylistManager() {
        super("Audio321995_PlaylistManager");
    }

    /**
     * Builds a load command with a maximum age of 0, which disables the staleness check so a
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio321995_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every broadcast action of this class starts with this string, so a receiver can match them
     * all by prefix.
     */
    public static String getActionPrefix() {
        return PREFERENCE_NAME + ".";
    }

    /**
     * Returns the playlist or null. Null with status STALE, NOT_FOUND or ERROR_LOADING marks those
     * failures; when the loader reports cancelled or failed, null is returned and the status stays
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus statusError = null;
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // Checked right after load because a cancel from the main thread may have arrived
            // during it.
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            // The age counts from the time taken before load. Example: a timestamp two days old
            // gives 172,800,000, which is over a one-day max, so the result is STALE.
            long age = currentTime - loader.timestamp;
            // A positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before onHandleIntent stores the playlist and sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            statusError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusError = PlaylistStatus.ERROR_LOADING;
        }
        if (statusError != null) {
            setStatus(statusError);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance; UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the status field, so callers set the failure status first; a null filename or id is
     * simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio321995_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistLoader wrapping the playlist; a null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
             setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(filename, null);
             return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field; while status is SAVING, onDestroy leaves this loader
        // uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
             loader.save(this, filename);
             setStatus(PlaylistStatus.SAVED);
             Intent savedIntent = new Intent();
             savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
             savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
             savedIntent.putExtra(EXTRA_FILENAME, filename);
             broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
             e.printStackTrace();
             setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a static
     * query from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()  {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any command is
        // handled; results stay inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a running or pending load, and a running or
        // pending expander, are cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a load uses the one-day default; createLoadIntent sets 0
                // instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over any result: even a loaded playlist is dropped if the
                    // cancel flag was set during the load.
                    if (cancelled || (loader != null && loader.isCancelled())
                             || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here tells why nothing loaded, for example STALE for a
                        // playlist two days old under a one-day limit, or still LOADING when the
                        // loader reported failure.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // An absent or empty filename counts as a load error and no file is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first; without one the expand ends in ERROR_EXPANDING with neither filename
                // nor id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes here and then fails inside savePlaylist.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            saveAfterExpanding = true;
                        }
                    }
                    // Checked before building the expander so a cancel that arrived earlier stops
                    // the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field first so a cancel during expand can reach it;
                            // the new playlist copies author, image, description, link and owner
                            // class from the source.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles      = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes  = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.image = sourcePlaylist.image;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the expanded broadcast, so receivers get EXPANDED first
                        // and a separate saved or error broadcast afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this command reaches the worker, for
                // example one just produced by an earlier expand.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed to the IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
