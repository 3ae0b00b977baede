/*
 * A background service that loads, expands and saves a playlist, handling one queued request at a
 * time on its worker thread. Each step's status is written to shared preferences, and each outcome
 * is reported through local broadcasts. onHandleIntent chooses the work by action. Load reads a
 * file through Playlist.PlaylistLoader and may reject it by age. Expand builds a refined playlist
 * from four string-array resources on top of the static currentPlaylist, and can then save it.
 * Save writes currentPlaylist to a file. Cancel requests are caught in onStartCommand on the main
 * thread, which raises a flag and stops the running loader or expander.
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

public class Audio321990_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "net.mivorio.dev341420.app419979.PlaylistManager.extra";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	
	/**
	 * Name of the preferences file that setStatus writes and readStatus reads, so other components
	 * can see progress without binding to the service.
	 */
	private static final String PREFERENCES = "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance. Successful load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL request and checked by load after loading and by expand before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio321990_PlaylistManager() {
		super("Audio321990_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev341420.app419979.Audio321990.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio321990_PlaylistManager.class);
		result.putExtra(Audio321990_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio321990_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return result;
	}

	/**
	 * Returns null when the load was cancelled or failed, the file is missing or unreadable, or
	 * the data is stale; status tells these apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// For example, with maxAge 86,400,000 and a timestamp two days old, age is
					// 172,800,000 and the playlist is STALE. A negative age, meaning a future
					// timestamp, is STALE too.
					if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
						result = playlistLoader.readPlaylist(Audio321990_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// The caller then broadcasts PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text must match a
	 * PlaylistStatus name, because valueOf rejects any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Always carries the current status name so receivers can tell which failure occurred.
	 * Filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(Audio321990_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio321990_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A successful save returns early, so the code after the if block runs only for a null
	 * playlist, an empty or null filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Audio321990_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio321990_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(SP_STATUS, status.name());
				spe.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	private static final String SP_STATUS = "STATUS";

	/**
	 * EXPANDING counts as loading here, and in isSaving as saving, because an expand can end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);       	
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not interrupt a
		// write in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000*60*60*24 is 86,400,000 ms, one day, and it fits in an int.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist refinedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation wins over a successfully loaded playlist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (refinedPlaylist != null) {
					if (refinedPlaylist != null) {
						// Only broadcast success when there was no problem
						Intent bIntent = new Intent();
						bIntent.setAction(Audio321990_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before broadcasting, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = refinedPlaylist;
						bIntent.putExtra(EXTRA_FILENAME, filename);
						bIntent.putExtra(EXTRA_PLAYLIST_ID, refinedPlaylist.id);
						broadcaster.sendBroadcast(bIntent);
					}
				}
				else {
			    	// Covers stale, missing, unreadable and failed loads; the status extra says
			    	// which.
			    	Intent errIntent = new Intent();
			    	errIntent.setAction(Audio321990_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			    	errIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	errIntent.putExtra(EXTRA_STATUS, status.name());
			    	errIntent.putExtra(EXTRA_FILENAME, filename);
			    	broadcaster.sendBroadcast(errIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Orignal playlist should be loaded already
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works only on an already loaded playlist; without one it reports
			// ERROR_EXPANDING with no id.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist != null) {
				Playlist refinedPlaylist = null;
				String playlistId = originalPlaylist.id;
				// All four ids must name string arrays, because each one goes straight to
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows saving; savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if (originalPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts with the original id and title, and the lines below
						// copy the other metadata, so the refined playlist keeps them.
						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Let the expander know about data already obtained
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.image = originalPlaylist.image;
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.link = originalPlaylist.link;
							playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
							// Now we can expand the playlist
							refinedPlaylist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// Checked before the result, so a cancelled expansion is never reported as
				// expanded.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (refinedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the refined playlist before currentPlaylist is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(refinedPlaylist);
					if (refinedPlaylist != null) {
						// Only broadcast success when there was no problem
				    	Intent bIntent = new Intent();
				    	bIntent.setAction(Audio321990_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = refinedPlaylist;
				    	bIntent.putExtra(EXTRA_PLAYLIST_ID, refinedPlaylist.id);
				    	broadcaster.sendBroadcast(bIntent);
					}
					// Saving follows the broadcast, so status moves from EXPANDED to SAVING, then
					// to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(refinedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself when its inputs are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
	 * expander while the worker is busy. The intent still goes to super, and onHandleIntent later
	 * ignores it. stopSelf leads to onDestroy, which cancels the same objects again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
