/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * driven by action intents, and reports each outcome as a local broadcast. The static
 * currentPlaylist links the steps: a successful load sets it, an expand reads it and replaces it
 * with the expanded copy, and a save writes it to a file, so expand and save need a prior load.
 * Every state change is persisted to SharedPreferences, so the static query methods can read it
 * from any component. A cancel request is caught in onStartCommand on the main thread and sets
 * flags that the worker checks after it finishes loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio504179_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by the worker and cancelled from onStartCommand or onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private static Playlist currentPlaylist;

	private static final String PLAYLIST_MANAGER = "net.mivorio.dev341420.app419979.Audio504179.PlaylistManager.";
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER;
	}

	public Audio504179_PlaylistManager()
	{
		super("Audio504179_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so the cached file is accepted
	 * whatever its age; without this extra, the handler would fall back to the one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio504179_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String ACTION_LOAD = PLAYLIST_MANAGER + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER + "action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER + "action.CANCEL";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PLAYLIST_MANAGER + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "net.mivorio.dev341420.app419979.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24L * 60L * 60L * 1000L;   // 1 day
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS = "net.mivorio.dev341420.app419979.Audio504179.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed; the status it sets tells the handler which case occurred.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		PlaylistStatus newStatus;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading is not counted towards
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAgeMillis = now - loader.timestamp;
					// Example with the default of 86,400,000 ms: a timestamp 90,000,000 ms old is
					// stale, and so is one in the future (negative age). A max age of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);   // Cache has expired
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before the handler stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without binding to the service; it returns UNKNOWN
	 * when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				final String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name does not match a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Sends the current status field, so every caller sets the failure status first. Null filename
	 * or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. On success,
	 * broadcasts PLAYLIST_SAVED with the filename; an IOException also ends in ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Persist the status so other components can query it without binding to the service
		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the static status queries see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone; only a load in progress or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded after a
					// cancel request is discarded rather than broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
					}
					else
					{
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist (for example STALE or NOT_FOUND) tells
						// receivers why nothing was loaded.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever the last load or expand stored; with none, the
				// request ends in ERROR_EXPANDING with no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					Playlist expanded = null;
					// All four array resource ids must be supplied, because each is passed
					// straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one is passed on to savePlaylist,
					// which reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander copies the source playlist's id, title and metadata, so
							// the expanded playlist keeps the same id for receivers.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.ownerClassName = playlist.ownerClassName;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expanded;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(bcastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves currentPlaylist as it stands; without a prior load or expand, savePlaylist
				// gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation should occur in onStartCommand() itself
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the request in progress.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending loader
				// or expander.
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed to the superclass and thus queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
