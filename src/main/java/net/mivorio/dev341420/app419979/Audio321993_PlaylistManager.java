/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. Callers send intents whose actions are built from
 * PREFIX_INTENT, with createLoadIntent building the load request. onHandleIntent then dispatches
 * by action to loadPlaylist, the expander or savePlaylist. Progress lives in the volatile status
 * field and, through setStatus, in a private SharedPreferences file, so the static isLoading,
 * isExpanding and isSaving helpers can query it from other components without a service instance.
 * The static currentPlaylist links the steps: a successful load or expansion replaces it, and
 * expand and save read it.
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

public class Audio321993_PlaylistManager extends IntentService {

	/**
	 * Passed to super in the constructor, where it names the IntentService worker thread.
	 */
	private static final String NAME				= "Audio321993_PlaylistManager";
	private static final String PREFIX_INTENT		= "net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, distinct from the action strings, so senders and receivers
	 * must use these constants rather than building keys from the action prefix.
	 */
	private static final String PREFIX_EXTRA		= "net.mivorio.dev341420.app419979.PlaylistManager.";

	private static final String INTENT_LOAD			= PREFIX_INTENT + "action.LOAD";
	private static final String INTENT_EXPAND		= PREFIX_INTENT + "action.EXPAND";
	private static final String INTENT_SAVE			= PREFIX_INTENT + "action.SAVE";
	private static final String INTENT_CANCEL		= PREFIX_INTENT + "action.CANCEL";
	
	/**
	 * Broadcast actions share PREFIX_INTENT with the request actions, which is why getActionPrefix
	 * exposes that prefix to receivers building filters.
	 */
	private static final String BROADCAST_LOADED	= PREFIX_INTENT + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = PREFIX_INTENT + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED	= PREFIX_INTENT + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED		= PREFIX_INTENT + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR		= PREFIX_INTENT + "broadcast.ERROR";
	
	private static final String INTENT_EXTRA_FILENAME			= PREFIX_EXTRA + "extra.FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS	= PREFIX_EXTRA + "extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID		= PREFIX_EXTRA + "extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID		= PREFIX_EXTRA + "extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID	 = PREFIX_EXTRA + "extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_PLAYLIST_ID		= PREFIX_EXTRA + "extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_STATUS				= PREFIX_EXTRA + "extra.STATUS";
	
	/**
	 * Drops the trailing dot of PREFIX_INTENT to name the preferences file that holds the
	 * persisted status under STATUS_KEY.
	 */
	private static final String PREFS_NAME			= PREFIX_INTENT.substring(0,PREFIX_INTENT.length() - 1);
	private static final String STATUS_KEY			= "STATUS";

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; setCurrentPlaylist lets other classes seed
	 * it before an EXPAND or SAVE request.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(INTENT_LOAD,null,context,Audio321993_PlaylistManager.class);
		i.putExtra(INTENT_EXTRA_FILENAME,filename);
		// Zero disables the age check in loadPlaylist; an intent lacking this extra gets the
		// one-day default in onHandleIntent instead.
		i.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,0L); // no expiration
		return i;
	}
	
	public static String getActionPrefix() {
		return PREFIX_INTENT;
	}

	private Playlist loadPlaylist(String filePathname,long maxAgeMillisecs) {
		
		// Load a playlist with a PlaylistLoader; one older than maxAgeMillisecs is not used
		
		Playlist playlist = null;

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
				
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			
			// Check if playlist has expired
			
			long time = System.currentTimeMillis();
			loader.load(this,filePathname);
			// A cancelled or failed load returns null without calling setStatus, so status stays
			// LOADING as set by onHandleIntent.
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// The time is taken before loading, so diff measures the saved timestamp against the
			// request start. Example: a maxAgeMillisecs of 86,400,000 and a timestamp 90,000,000
			// ms before now give a diff of 90,000,000, which exceeds the limit, so the result is
			// STALE and null. A timestamp in the future gives a negative diff and is also STALE.
			long diff = time - loader.timestamp;
			if (maxAgeMillisecs > 0L && (diff < 0L || diff > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
		
			playlist = loader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
		
			// AudioService is notified here, before onHandleIntent sends BROADCAST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		} 
		catch (FileNotFoundException e) {
			// A missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING; both
			// fall through to the single setStatus below and return null.
			playlistStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			playlistStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(playlistStatus);
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Values written by setStatus always use name(), so they round-trip through valueOf.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filePathname,String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so one error action can tell load, expand, save and
		// cancel failures apart; filename and id are added only when known.
		i.putExtra(INTENT_EXTRA_STATUS,status.name());
		if (filePathname != null) {
			i.putExtra(INTENT_EXTRA_FILENAME,filePathname);
		}
		if (playlistId != null) {
			i.putExtra(INTENT_EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist,String pathname) {
		
		// No playlist, or a null or empty path, reports ERROR_SAVING with a broadcast instead of
		// throwing.
		if (playlist == null || pathname == null || "".equals(pathname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathname,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Wraps the playlist in a loader that performs the write; onDestroy leaves this loader
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
		
			loader.save(this,pathname);
			
			setStatus(PlaylistStatus.SAVED);
		
			Intent i = new Intent();
			i.setAction(BROADCAST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(INTENT_EXTRA_FILENAME,pathname);
			broadcastManager.sendBroadcast(i);
			
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathname,null);
		}
	}
	
	/**
	 * Updates the in-memory field first, then commits synchronously so the static readers see the
	 * new value once this returns; a null prefs or editor leaves only the field updated.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor e = prefs.edit();
		if (e == null) {
			return;
		}
		e.putString(STATUS_KEY,status.name());
		e.commit();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		// EXPANDING counts as both loading and saving, so during an expansion isLoading and
		// isSaving both return true.
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio321993_PlaylistManager() {
		super(NAME);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; any other running or pending load is
		// marked CANCELLED, which the worker sees through isCancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Stop a load that is still running
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// NOTE: This method runs on a non-UI thread (IntentService handles the threading)
		
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (INTENT_LOAD.equals(action)) {
			
			// Load a playlist from a file
			
			setStatus(PlaylistStatus.LOADING);
			
			String filePathname = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// 24*60*60*1000 is 86,400,000 ms, used only when the intent has no max-age extra;
			// createLoadIntent always sets 0.
			long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,24L*60L*60L*1000L); // default to max age of 1 day
			Playlist playlist = null;
			if (filePathname != null && !"".equals(filePathname)) {
				playlist = loadPlaylist(filePathname,maxAgeMillisecs);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePathname,null);
				return;
			}
			
			// Checked after loading, so a cancel that arrived through onStartCommand during the
			// load overrides its result and is broadcast as CANCELLED_LOADING.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePathname,null);
				return;
			}	
				
			if (playlist == null) {
				// Tell UI that the playlist was not loaded
				Intent i = new Intent();
				i.setAction(BROADCAST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING when the loader failed.
				i.putExtra(INTENT_EXTRA_STATUS,status.name());
				i.putExtra(INTENT_EXTRA_FILENAME,filePathname);
				broadcastManager.sendBroadcast(i);
			}
			else {
				// Tell UI that the playlist was loaded and give it the playlist
				Intent i = new Intent();
				i.setAction(BROADCAST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before broadcasting so receivers can fetch the playlist with
				// getCurrentPlaylist; only its id travels in the intent.
				currentPlaylist = playlist;
				i.putExtra(INTENT_EXTRA_FILENAME,filePathname);
				i.putExtra(INTENT_EXTRA_PLAYLIST_ID,playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if (INTENT_EXPAND.equals(action)) {
			
			// Add the tracks listed in string array resources to the current playlist
	
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// A new playlist is built from the current one, and currentPlaylist is replaced only
			// after the expansion succeeds.
			Playlist origPlaylist = currentPlaylist;
			String currentPlaylistId = null;
			if (origPlaylist != null) {
				currentPlaylistId = origPlaylist.id;
				Resources resources = null;
				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID,0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID,0);
				int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID,0);
				String filePathname = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// getStringExtra may return null, and "".equals(null) is false, so a missing
				// filename with the save flag still reaches savePlaylist, which then reports
				// ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filePathname) && 
						intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,origPlaylist.id);
					return;
				}	
				else if (origPlaylist != null && (resources = getResources()) != null) {
					// The expander keeps the original playlist's author, image, description and link,
					// and expand adds the tracks of the resource arrays.
					expander = new Playlist.PlaylistExpander(origPlaylist.id,origPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = origPlaylist.author;
						expander.image = origPlaylist.image;
						expander.description = origPlaylist.description;
						expander.link = origPlaylist.link;
						expander.ownerClassName = origPlaylist.ownerClassName;
						playlist = expander.expand(files,titles,descriptions,trackTypes).build();
					}
				}
					
				// Checked after expand because onStartCommand may cancel the expander while it
				// runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,currentPlaylistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,currentPlaylistId);
					return;
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Tell UI that the playlist has been expanded and give it the expanded playlist
						Intent i = new Intent();
						i.setAction(BROADCAST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(INTENT_EXTRA_PLAYLIST_ID,playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				
				// The save runs after EXPANDED is broadcast, so status moves on to SAVING and then
				// to SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(playlist,filePathname);
				}
			}
			else {
				// With no current playlist to expand, the error broadcast carries neither filename
				// nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
		}
		else if (INTENT_SAVE.equals(action)) {
			
			// Save the current playlist
			
			setStatus(PlaylistStatus.SAVING);
			
			// Uses whatever a prior load, expansion or setCurrentPlaylist left; if that is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filePathname = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			savePlaylist(playlist,filePathname);
		}
		else if (INTENT_CANCEL.equals(action)) {
			
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		
		// NOTE: This method runs on the main (UI) thread
		
		if (intent != null && INTENT_CANCEL.equals(intent.getAction())) {
			// IntentService handles queued intents one at a time, so a cancel reaching
			// onHandleIntent would only run after the current job; flagging here reaches the job
			// in progress, and stopSelf then stops the service.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to the superclass and is queued, later reaching the empty
		// INTENT_CANCEL branch.
		return super.onStartCommand(intent,flags,startId);
	}
}
