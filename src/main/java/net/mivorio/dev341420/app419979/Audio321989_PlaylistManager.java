/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. The intent's action picks the branch in onHandleIntent: load reads
 * a file through PlaylistLoader, expand builds a new playlist from four string-array resources
 * through PlaylistExpander, and save writes the shared playlist back through PlaylistLoader. The
 * last loaded or expanded playlist sits in a static field that outlives any one service instance.
 * Every status change is written to SharedPreferences, so other components can query progress
 * through the static readers. A cancel request is caught in onStartCommand on the main thread, so
 * it can flag the running loader or expander while queued work is still under way.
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
import net.mivorio.dev341420.app419979.Playlist.PlaylistExpander;
import net.mivorio.dev341420.app419979.Playlist.PlaylistLoader;
import net.mivorio.dev341420.app419979.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321989_PlaylistManager extends IntentService {
	/**
	 * Ends in a dot; action and broadcast names are appended to it, and PREF_NAME strips that dot
	 * again.
	 */
	private static final String	ACTION_BASE								= "net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.";
	private static final String	ACTION_BROADCAST_BASE					= ACTION_BASE + "broadcast.";

	private static final String ACTION_LOAD								= ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE								= ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND							= ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL							= ACTION_BASE + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED		= ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String	ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String	ACTION_BROADCAST_PLAYLIST_EXPANDED		= ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String	ACTION_BROADCAST_PLAYLIST_SAVED			= ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String	ACTION_BROADCAST_ERROR					= ACTION_BROADCAST_BASE + "ERROR";

	private static final String	EXTRA_FILENAME							= "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESOURCE_ID				= "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID				= "net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RESOURCE_ID			= "net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RESOURCE_ID			= "net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID						= "net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS					= "net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING				= "net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_MAX_PLAYLIST_AGE_MILLISECS		= "net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Drops the final character, the trailing dot of ACTION_BASE, to name the preferences file.
	 */
	private static final String	PREF_NAME								= ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	private static final String	PREF_STATUS								= "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistLoader	loader;
	private volatile PlaylistExpander	expander;
	private volatile boolean	cancelled;
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager		broadcaster;
	/**
	 * Static so the playlist survives after the service stops itself once its queue is empty;
	 * expand and save read it as their input.
	 */
	private static Playlist				sharedPlaylist			= null;

	public Audio321989_PlaylistManager() {
		super("Audio321989_PlaylistManager");
	}

	/**
	 * Sets max age 0, which loadPlaylist treats as no age limit; an intent lacking this extra
	 * would get the one-day default in onHandleIntent instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio321989_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Returns null on a stale file, a missing file or an IOException, each with its own status. If
	 * the loader reports cancellation or failure, no status is written here, so the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the load so that the age compared with the saved timestamp does not
				// include the time spent loading.
				long	currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = currentTime - this.loader.timestamp;
					// Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old,
					// age exceeds maxAge, so STALE is set and null is returned. A negative age,
					// meaning a timestamp in the future, is also stale. A maxAge of 0 or less
					// skips the check.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read and passed to AudioService only after the age check
						// passes.
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when no service instance is
	 * alive. Returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Carries the current status name, so receivers can tell which failure or cancellation
	 * occurred. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist sharedPlaylist) {
		Audio321989_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING. On success it
	 * sets SAVED, broadcasts and returns early. An IOException also falls through to the error
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory copy feeds the broadcasts. commit writes synchronously, so a readStatus call
	 * right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return Audio321989_PlaylistManager.sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, so the file write is not cut off. Otherwise a loader
		// that is pending or running is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		} else {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent carries no age. buildLoadIntent passes 0
				// instead.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if (this.cancelled
							|| ((this.loader != null) && this.loader.isCancelled())
							|| ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localintent = new Intent();
							localintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							localintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio321989_PlaylistManager.sharedPlaylist = playlist;
							localintent.putExtra(EXTRA_FILENAME, filename);
							localintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(localintent);
						}
					} else {
						// A null playlist without cancellation means stale, not found, a loader
						// error or a loader failure; the status extra says which.
						Intent localintent = new Intent();
						localintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						localintent.addCategory(Intent.CATEGORY_DEFAULT);
						localintent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
						localintent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(localintent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist			result		= null;
				boolean				save		= false;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist			playlist	= getCurrentPlaylist();
				String				playlistId	= null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0 when absent, and getStringArray rejects 0 with
					// Resources.NotFoundException.
					int		filesResId			= intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int		titlesResId			= intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int		descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int		trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String	filename			= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, so save becomes true and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					// Checked before any expanding work starts; this branch returns without
					// reaching the shared result handling below.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[]	resourceFiles			= res.getStringArray(filesResId);
								String[]	resourceTitles			= res.getStringArray(titlesResId);
								String[]	resourceDescriptions	= res.getStringArray(descriptionsResId);
								String[]	resourceTrackTypes		= res.getStringArray(trackTypesResId);
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.link = playlist.link;
								this.expander.ownerClassName = playlist.ownerClassName;
								this.expander.image = playlist.image;
								result = this.expander.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
							}
						}
					}

					// Expander cancellation outranks a result, so a cancelled expansion is never
					// published.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						// AudioService is told first; then the shared playlist is replaced by the
						// expansion, so a later SAVE writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent localintent = new Intent();
							localintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							localintent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio321989_PlaylistManager.sharedPlaylist = result;
							localintent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcaster.sendBroadcast(localintent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and then either SAVED or an error.
						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio321989_PlaylistManager.sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches the current worker at once. The cancel intent is still passed to super and
		// reaches onHandleIntent, which ignores it. This class never clears the flag, so it holds
		// for the rest of this instance's life.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
