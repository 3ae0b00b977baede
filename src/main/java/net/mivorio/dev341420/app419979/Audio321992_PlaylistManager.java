/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action. Load reads a saved
 * playlist through Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from
 * four resource string arrays with Playlist.PlaylistExpander and can be followed by a save. Each
 * status change is written both to a volatile field and to shared preferences, so static helpers
 * such as getStatus can read progress from any ContextWrapper, and the accepted playlist is kept
 * in a static field that outlives the service instance. Cancel intents are acted on in
 * onStartCommand, ahead of the work queue.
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

public class Audio321992_PlaylistManager extends IntentService {    
	private LocalBroadcastManager broadcastManager;
	/**
	 * Broadcast, action and preference names all derive from getActionPrefix, which returns a
	 * literal, so these static initialisers do not depend on declaration order.
	 */
	private static final String INTENT_BROADCAST_PREFIX =
			Audio321992_PlaylistManager.getActionPrefix() + "broadcast.";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED =
			INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_ERROR =
			INTENT_BROADCAST_PREFIX + "ERROR";

	private static final String INTENT_ACTION_PREFIX =
			getActionPrefix() + "action.";
	public static final String INTENT_ACTION_LOAD_PLAYLIST =
			INTENT_ACTION_PREFIX + "LOAD";
	public static final String INTENT_ACTION_EXPAND_PLAYLIST =
			INTENT_ACTION_PREFIX + "EXPAND";
	public static final String INTENT_ACTION_SAVE_PLAYLIST =
			INTENT_ACTION_PREFIX + "SAVE";
	public static final String INTENT_ACTION_CANCEL =
			INTENT_ACTION_PREFIX + "CANCEL";

    /**
     * Static so it stays reachable through getCurrentPlaylist after the service stops; it is the
     * input for both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * The next four fields are volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String INTENT_EXTRA_PREFIX =
			"net.mivorio.dev341420.app419979.PlaylistManager.extra.";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
			INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILENAME =
			INTENT_EXTRA_PREFIX + "FILENAME";
	public static final String INTENT_EXTRA_STATUS =
			INTENT_EXTRA_PREFIX + "STATUS";
	public static final String INTENT_EXTRA_FILES_RES_ID =
			INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID =
			INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
			INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
			INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
			INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_PLAYLIST_ID =
			INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Drops the trailing dot, so the preference file is named like the prefix without its final
     * ".".
     */
    private static final String PREF_FILE_NAME =
			getActionPrefix().substring( 0, getActionPrefix().length() - 1 );
	private static final String PREF_KEY_STATUS = "STATUS";

    public Audio321992_PlaylistManager() {
    	super( "Audio321992_PlaylistManager" );
    }
    
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, unlike the one-day default that
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( INTENT_ACTION_LOAD_PLAYLIST,
				null, context, Audio321992_PlaylistManager.class );
		intent.putExtra( INTENT_EXTRA_FILENAME, filename );
		intent.putExtra( INTENT_EXTRA_MAX_AGE_MILLISECS, 0l );
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
	 * unreadable; the last three also record a status. Example: with maxAge 86,400,000 and a saved
	 * timestamp 90,000,000 ms before now, age exceeds maxAge and the result is STALE; a timestamp
	 * in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				long now = System.currentTimeMillis();
				// loader.timestamp is only meaningful after load returns, which is why the age is
				// computed here; now was captured before the load started.
				loader.load( this, filename );
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				// a max age of zero or less means the saved playlist never goes stale
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				playlist = loader.readPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService is told before the caller stores currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded( playlist );
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus( errorStatus );
			return playlist;
		} else {
			return null;
		}
	}
    
	/**
	 * Reads the persisted status, not the instance field, so it works without a running service;
	 * it is UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_FILE_NAME, MODE_PRIVATE );
		if (prefs != null && prefs.contains( PREF_KEY_STATUS ) ) {
			status = PlaylistStatus.valueOf( prefs.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	
	/**
	 * The status name tells receivers which failure happened; filename and playlist id are
	 * attached only when known.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( INTENT_BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( INTENT_EXTRA_STATUS, status.name() );
		if (filename != null) {
			intent.putExtra( INTENT_EXTRA_FILENAME, filename );
		}
		if (playlistId != null) {
			intent.putExtra( INTENT_EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
    
	static void setCurrentPlaylist( Playlist currentPlaylist ) {
		Audio321992_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it ends in
	 * SAVED plus a saved broadcast, or in ERROR_SAVING if the write throws IOException.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if (playlist == null || filename == null || "".equals( filename )) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		// onDestroy checks for SAVING so that it does not cancel a loader that is writing the
		// file.
		setStatus( PlaylistStatus.SAVING );
		loader = new Playlist.PlaylistLoader( playlist );
		if (loader == null) {
			return;
		}
		try {
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent intent = new Intent();
			intent.setAction( INTENT_BROADCAST_PLAYLIST_SAVED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( INTENT_EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( intent );
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
    /**
     * commit writes synchronously, so once this returns, getStatus calls from other components see
     * the new value.
     */
    private void setStatus( PlaylistStatus status ) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREF_FILE_NAME, MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( PREF_KEY_STATUS, status.name() );
				editor.commit();
			}
		}
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, letting callers poll progress without binding to
     * the service.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return (getStatus( context ) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
    	PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }	

    static boolean isSavingOrExpanding( ContextWrapper context ) {
    	PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
		// Created before any intent is handled; every broadcast path depends on it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
	   	// While saving, the loader is left running so the file write can finish; an active
	   	// expander is cancelled in any state.
	   	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent( Intent intent ) {
		// Intents are handled one at a time on the worker thread, so load, expand and save never
		// overlap each other.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (INTENT_ACTION_LOAD_PLAYLIST.equals( action )) {
		    setStatus( PlaylistStatus.LOADING );
		    final String filename = intent.getStringExtra( INTENT_EXTRA_FILENAME );
		    // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
		    long maxAgeMillisecs = intent.getLongExtra(
					INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );

		    Playlist playlist;
		    if (filename != null && !"".equals( filename )) {
			playlist = loadPlaylist( filename, maxAgeMillisecs );
			// Cancellation is checked after the load, so a cancel that arrives mid-load wins even
			// if a playlist was read, and CANCELLED_LOADING overwrites FRESH.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    setStatus( PlaylistStatus.CANCELLED_LOADING );
			    broadcastError( filename, null );
			    return;
			}
			if (playlist != null) {
			    if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction( INTENT_BROADCAST_PLAYLIST_LOADED );
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only after a successful, uncancelled load.
				currentPlaylist = playlist;
				loadedIntent.putExtra( INTENT_EXTRA_FILENAME, filename );
				loadedIntent.putExtra(
					INTENT_EXTRA_PLAYLIST_ID, playlist.id );
				broadcastManager.sendBroadcast( loadedIntent );
			    }
			    return;
			}
			// Here status holds the reason, such as STALE or NOT_FOUND; if the loader failed
			// without throwing, it is still LOADING.
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction( INTENT_BROADCAST_PLAYLIST_NOT_LOADED );
			notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
			notLoadedIntent.putExtra( INTENT_EXTRA_STATUS, status.name() );
			notLoadedIntent.putExtra( INTENT_EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( notLoadedIntent );
			return;
		    }
		    // Reached when no filename, or an empty one, was supplied.
		    setStatus( PlaylistStatus.ERROR_LOADING );
		    broadcastError( filename, null );
		    return;
		} else if (INTENT_ACTION_EXPAND_PLAYLIST.equals( action )) {
		    setStatus( PlaylistStatus.EXPANDING );
		    // Expand always works from the playlist left by an earlier load or expand.
		    final Playlist playlist = currentPlaylist;
		    if (playlist == null) {
			setStatus( PlaylistStatus.ERROR_EXPANDING );
			broadcastError( null, null );
			return;
		    }

		    final String playlistId = playlist.id;
		    // The four resource ids name parallel string arrays that are handed together to
		    // expand.
		    int filesResId = intent.getIntExtra( INTENT_EXTRA_FILES_RES_ID, 0 );
		    int titlesResId = intent.getIntExtra( INTENT_EXTRA_TITLES_RES_ID, 0 );
		    int descriptionsResId = intent.getIntExtra(
								  INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0 );
		    int trackTypesResId = intent.getIntExtra(
							     INTENT_EXTRA_TRACK_TYPES_RES_ID, 0 );
		    final String filename = intent.getStringExtra(
								  INTENT_EXTRA_FILENAME );
		    // A null filename passes this test when the flag is set; savePlaylist then reports
		    // ERROR_SAVING.
		    boolean save = !"".equals( filename ) &&
			intent.getBooleanExtra(
					       INTENT_EXTRA_SAVE_AFTER_EXPANDING, false );

		    Playlist updatedPlaylist;
		    // This checks the cancel flag before any resource or expansion work is done.
		    if (cancelled) {
			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			broadcastError( null, playlist.id );
			return;
		    } else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
			    expander = new Playlist.PlaylistExpander(
								   playlist.id, playlist.title );
			    if (expander != null) {
				String[] files = resources.getStringArray( filesResId );
				String[] titles = resources.getStringArray( titlesResId );
				String[] descriptions = resources.getStringArray(
										 descriptionsResId );
				String[] trackTypeNames = resources.getStringArray(
									  trackTypesResId );
				// Metadata is copied so the expanded playlist keeps the author, image,
				// description, link and owner of the current one.
				expander.author = playlist.author;
				expander.image = playlist.image;
				expander.description = playlist.description;
				expander.link = playlist.link;
				expander.ownerClassName = playlist.ownerClassName;
				updatedPlaylist = expander.expand(
							 files, titles, descriptions, trackTypeNames ).build();
			    } else {
				updatedPlaylist = null;
			    }
			} else {
			    updatedPlaylist = null;
			}
		    } else {
			updatedPlaylist = null;
		    }
		    // Checked after building, so a cancel during expand discards the result.
		    if (expander != null && expander.isCancelled()) {
			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			broadcastError( null, playlistId );
			return;
		    }
		    if (updatedPlaylist != null) {
			setStatus( PlaylistStatus.EXPANDED );
			AudioService.onPlaylistExpanded( updatedPlaylist );
			if (updatedPlaylist != null) {
			    Intent expandedIntent = new Intent();
			    expandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
			    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // currentPlaylist is replaced only by a successful, uncancelled expansion.
			    currentPlaylist = updatedPlaylist;
			    expandedIntent.putExtra( INTENT_EXTRA_PLAYLIST_ID, updatedPlaylist.id );
			    broadcastManager.sendBroadcast( expandedIntent );
			}
			// Save runs after the expanded broadcast, so status moves EXPANDED, then SAVING, then
			// SAVED or ERROR_SAVING.
			if (save) {
			    savePlaylist( updatedPlaylist, filename );
			    return;
			}
		    } else {
			setStatus( PlaylistStatus.ERROR_EXPANDING );
			broadcastError( null, playlistId );
		    }
		    return;
		} else if (INTENT_ACTION_SAVE_PLAYLIST.equals( action )) {			
		    // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets ERROR_SAVING.
		    setStatus( PlaylistStatus.SAVING );
		    savePlaylist( currentPlaylist,
				  intent.getStringExtra( INTENT_EXTRA_FILENAME ) );
		    return;
		} else if (INTENT_ACTION_CANCEL.equals( action )) {
		    // cancelling is handled in onStartCommand
		}
	    }

    @Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// cancel requests act immediately instead of waiting in the work queue
		if (intent != null && INTENT_ACTION_CANCEL.equals( intent.getAction() )) {
			// The flag and the cancel states are set on the main thread and reach the worker
			// through the volatile fields. The intent is still passed to super and queued, and
			// onHandleIntent does nothing for it.
			cancelled = true;
			if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	        	expander.cancel();
	        }
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
