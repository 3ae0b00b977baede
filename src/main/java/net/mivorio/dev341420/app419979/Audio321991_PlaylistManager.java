/*
 * Loads a playlist file, expands the current playlist into tracks, or saves it, all on the
 * IntentService worker thread, and reports each result through local broadcasts. The status of
 * each step is kept in a volatile field and also written to SharedPreferences, so the static
 * isExpanding-style helpers can query it from other components. The static currentPlaylist is
 * shared across requests: a successful load or expand replaces it, and expand and save read it, so
 * a load (or setCurrentPlaylist) has to happen before either of those. Cancel requests skip the
 * queue in onStartCommand and flag the running loader or expander.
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
 * A {@link IntentService} subclass for handling background loading of a playlist file or expanding the currently
 * loaded Playlist into tracks as directed on a worker thread.
 */
public class Audio321991_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so it exists before onHandleIntent sends any broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance; receivers of the loaded and expanded broadcasts
     * can fetch the playlist here by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * SharedPreferences key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.mivorio.dev341420.app419979.Audio321991.PlaylistManager";
    private static final String ACTION_BASE = "net.mivorio.dev341420.app419979.Audio321991.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String EXTRA_BASE = "net.mivorio.dev341420.app419979.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent lacks
     * EXTRA_MAX_AGE.
     */
    private static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    /**
     * Zero turns off the freshness check, since loadPlaylist tests the age only when maxAgeMillis
     * > 0.
     */
    private static final long NO_AGE_MILLISECS = 0L;

    /**
     * Loads started from this intent carry NO_AGE_MILLISECS, so the file is accepted however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio321991_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE, NO_AGE_MILLISECS);
        return intent;
    }

    /**
     * Action names and broadcast names (BROADCAST_BASE extends ACTION_BASE) all begin with this
     * prefix; extra names use EXTRA_BASE instead.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /** loader created by loadPlaylist() or savePlaylist(). */
    private volatile Playlist.PlaylistLoader loader;

    /** expander created when handling the expand action. */
    private volatile Playlist.PlaylistExpander expander;

    /** set once a cancel request has been received. */
    private volatile boolean cancelled;

    /** represents the current status of the load/expand/save action. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string names the worker thread that IntentService runs onHandleIntent on.
     */
    public Audio321991_PlaylistManager() {
        super("Audio321991_PlaylistManager");
    }

    /**
     * load the playlist with given filename into memory.  If the playlist file is older than the given age limit it is
     * no longer considered fresh and null is returned.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
        // Stays null unless the loader finishes neither cancelled nor failed and the file passes
        // the age check; the caller treats null as not loaded.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load so the file's age is measured against the moment the request
                // started, not after the read.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                if (!loader.isCancelled() && !loader.hasFailed() && maxAgeMillis > 0) {
                    final long lastModified = loader.timestamp;
                    final long ageMillis = now - lastModified;

                    // Example: a file written two hours ago gives 7,200,000 ms, under the one-day
                    // limit, so it is kept; a timestamp later than now gives a negative age and is
                    // also treated as stale.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                
                // If the loader was cancelled or failed, status is not changed here, so the caller
                // sees LOADING or CANCELLED_LOADING depending on its own checks.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist as current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Receivers learn the kind of failure from the status name; filename and id are added only
     * when known, so an expand error has no filename and a load error has no id.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio321991_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }

        if (playlistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns UNKNOWN when nothing was ever stored; the stored value always comes from
     * status.name() in setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(PLAYLIST_STATUS))){
            retVal = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio321991_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        final boolean ok = (playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName));

        boolean saved = false;
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);

                    // the playlist has been saved to device storage
                    saved = true;
                    // SAVED is set only after save returns without an IOException, and before the
                    // saved broadcast, so receivers reading the status see SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(Audio321991_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistFileName);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers both the rejected-input case and an IOException during save.
        if (!saved) {
            // there were errors saving.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus called from any component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so callers need only a
     * ContextWrapper, not this service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio321991_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio321991_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio321991_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so an interrupted teardown does not mark a save
        // as cancelled; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader  != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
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
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies zero.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISECS);

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

                    // playlist load is complete
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // loader has been cancelled somehow
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        if (playlist != null) {
                            final Intent intentBroadcastSucceeded = new Intent();
                            intentBroadcastSucceeded.setAction(Audio321991_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            intentBroadcastSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets it.
                            Audio321991_PlaylistManager.setCurrentPlaylist(playlist);
                            intentBroadcastSucceeded.putExtra(EXTRA_FILENAME, playlistFileName);
                            intentBroadcastSucceeded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intentBroadcastSucceeded);
                        } else {
                            final Intent intentBroadcastFailed = new Intent();
                            intentBroadcastFailed.setAction(Audio321991_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcastFailed.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING if the loader failed without an exception.
                            intentBroadcastFailed.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcastFailed.putExtra(EXTRA_FILENAME, playlistFileName);

                            broadcastManager.sendBroadcast(intentBroadcastFailed);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio321991_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String currentPlaylistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    String playlistFileName = null;
                    
                    // A cancel that arrived before expanding starts ends the request with
                    // CANCELLED_EXPANDING and the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    // Each array resource id defaults to 0 when its extra is
                                    // absent, and getStringArray resolves that id like any other.
                                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                    final String[] files = resources.getStringArray(filesResId);
                                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The filename is captured here for the later save; a null
                                    // filename still passes this test, and savePlaylist then
                                    // rejects it with ERROR_SAVING.
                                    if (!"".equals(playlistFileName = intent.getStringExtra(EXTRA_FILENAME)) &&
                                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                                        saveAfterExpanding = true;
                                    }

                                    // The expanded playlist inherits the current playlist's
                                    // metadata; only the tracks come from the resource arrays.
                                    expander.author = currentPlaylist.author;
                                    expander.image = currentPlaylist.image;
                                    expander.description = currentPlaylist.description;
                                    expander.link = currentPlaylist.link;
                                    expander.ownerClassName = currentPlaylist.ownerClassName;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander is reported as
                    // cancelled even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before it replaces the
                        // current one and before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intentBroadcastSucceeded = new Intent();
                            intentBroadcastSucceeded.setAction(Audio321991_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcastSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio321991_PlaylistManager.setCurrentPlaylist(playlist);
                            intentBroadcastSucceeded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(intentBroadcastSucceeded);
                        }
                        // Saving runs after the expanded broadcast, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which is null until a load, an expand or
                // setCurrentPlaylist has supplied one.
                final Playlist playlist = Audio321991_PlaylistManager.getCurrentPlaylist();
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistFileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a load or expand is still running instead of waiting behind it; stopSelf
        // then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
