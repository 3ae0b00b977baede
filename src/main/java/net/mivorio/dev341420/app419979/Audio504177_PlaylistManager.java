/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through a PlaylistLoader and rejects it if it is too old. EXPAND builds a larger
 * playlist from four string-array resources plus the current playlist's metadata, and can save it
 * afterwards. SAVE writes the current playlist. The result lives in the static currentPlaylist,
 * and each outcome is sent as a local broadcast. Status is kept in a field and in
 * SharedPreferences so the static status queries can read it, while CANCEL is acted on in
 * onStartCommand on the main thread.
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

/**
 * Background service for loading, expanding and saving Playlists asynchronously.
 */
public class Audio504177_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each holds the object of the most recent
     * load, save or expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance; it is written by LOAD, EXPAND and
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus; broadcasts put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio504177_PlaylistManager() {
        super("Audio504177_PlaylistManager");
    }

    /**
     * Action and broadcast names append suffixes such as "action.LOAD" or "broadcast.ERROR"; the
     * SAVE and CANCEL literals below equal this prefix plus "action.SAVE" and "action.CANCEL".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev341420.app419979.Audio504177.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio504177_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist skip the age check, so intents built here accept a
        // stored playlist whatever its timestamp.
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra reads the status field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty fileName, goes straight to ERROR_SAVING. An IOException
     * from save falls through to the same error tail.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand and onDestroy can reach the loader
            // while it saves.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the ERROR_SAVING tail that is reserved for failures.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; a
     * cancelled or failed loader sets no status here, so LOADING from the caller remains.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before load, so the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    // Example: with maxAge 86400000 (24 h), a playlist saved 25 h ago has age
                    // 90000000 and is STALE. A negative age, meaning timestamp is later than now,
                    // is also STALE.
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            // The playlist is stale. Don't process it.
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The file is only parsed after the age check passes, and AudioService is told
                    // before onHandleIntent broadcasts the result.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This clause comes before IOException because FileNotFoundException is a
                // subclass; if the order were swapped, a missing file would become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other classes in the package replace the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that getStatus() can read it.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev341420.app419979.Audio504177.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Read the status persisted by setStatus().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev341420.app419979.Audio504177.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so during an expand
        // both methods return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before fileName is checked, so a missing or empty name moves
                // straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAge = intent.getLongExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns, so a load cancelled midway
                    // ends as CANCELLED_LOADING with an ERROR broadcast even if a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            // Playlist loaded, notify listeners.
                            if (playlist != null) {
                                Intent broadcastMsg = new Intent();
                                broadcastMsg.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so that receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                broadcastMsg.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", fileName);
                                broadcastMsg.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastMsg);
                            }
                        } else {
                            Intent broadcastMsg = new Intent();
                            broadcastMsg.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here can be STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            broadcastMsg.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS", status.name());
                            broadcastMsg.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastMsg);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change the source midway.
                Playlist currentPlaylist = Audio504177_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each missing resource-id extra gives 0, which is not a valid resource id for
                    // getStringArray, so all four extras are required.
                    final int filesId = intent.getIntExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null fileName passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The id and title go to the constructor and the other metadata is
                                // copied below, so the expanded playlist keeps the original's
                                // details.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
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

                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastMsg = new Intent();
                                broadcastMsg.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast and before saving, so receivers
                                // and savePlaylist both use the expanded playlist.
                                Audio504177_PlaylistManager.currentPlaylist = playlist;
                                broadcastMsg.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID", Audio504177_PlaylistManager.currentPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastMsg);
                            }

                            if (save) {
                                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
                                // after a save the stored status is no longer EXPANDED.
                                savePlaylist(Audio504177_PlaylistManager.currentPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // EXPAND needs a current playlist, from an earlier LOAD or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("net.mivorio.dev341420.app419979.Audio504177.PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME");
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if ("net.mivorio.dev341420.app419979.Audio504177.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a job already running in onHandleIntent; the queued CANCEL then does nothing there.
        if (intent != null && "net.mivorio.dev341420.app419979.Audio504177.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Signal PlaylistManager to stop.
     */
    @Override
    public void onDestroy() {

        // Saving is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Skipped while saving, so destroying the service does not interrupt a save in
            // progress.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including when an expand is running with
        // a save pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
