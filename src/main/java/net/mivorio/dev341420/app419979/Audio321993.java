/*
 * Drives a playlist screen for audio tracks: it builds or loads the track list, shows it in a
 * RecyclerView, and forwards play, pause, seek, next and previous requests to a bound AudioService
 * while mirroring that service's state in the controls. Playlists are loaded, expanded and saved
 * through Audio321993_PlaylistManager, and PlaylistManagerReceiver takes their result broadcasts;
 * playback changes arrive through AudioServiceReceiver and the one-second progress runnable. A
 * bound AudioCacheService handles downloads, and CacheSyncTask brings each row's cache state in
 * line with files on disk and with the player. Row context menus also fetch track information into
 * a dialog, and set a track as ringtone, notification or alarm sound once the write-settings and
 * storage permissions are granted. Services are bound and receivers registered in onStart, and
 * released in onStop.
 */
package net.mivorio.dev341420.app419979;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio321993 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. PROGRESS_DIALOG is
	 * shown first, and its preparation starts the fetch whose result opens SHOW_TRACK_INFO_DIALOG.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Resource id of the app name, looked up in onCreate while it is still -1; share text falls
	 * back to that name when nothing else is available.
	 */
	int appNameResId = -1;

	/**
	 * One instance shared by every activity of this class; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker helper =
			new MivorioActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content of the track info dialog is kept in fields so that onSaveInstanceState can store it
	 * and onCreate can restore it after recreation; trackInfoScrollY is the scroll offset of the
	 * description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for PROGRESS_DIALOG. When it is non-null in a saved state,
	 * onCreate knows a fetch was running. showTrackInfo and the progress dialog's cancel path
	 * clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Sound request code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
	 * permission, -1 meaning none; they carry the request across the rationale dialog, the
	 * settings screen and onRequestPermissionsResult.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Last stream URL whose info query returned nothing. It is volatile so that a write from a
	 * task callback is visible to other threads, and differsFromLastBad uses it so that stream is
	 * not queried again.
	 */
	volatile String lastBadUrl;

	/**
	 * Background color for the controls bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * tintColor colors the play controls, the title and the times and marks active indicators;
	 * accentColor colors inactive indicators. applyToolbarTheme recalculates both.
	 */
	private int tintColor = -536870913;
	private int accentColor = -536870913;
	private String statusText;

	/**
	 * True when the track list goes through the manager (load, expand, save) instead of being
	 * built directly from resources; it is saved across recreation and checked in onStart, onStop
	 * and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or onServiceConnected starts track 0, and the flag is cleared after
	 * one attempt.
	 */
	private boolean autoplayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Reloaded from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called; together they keep onStart from binding twice and let onStop
	 * unbind before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheController cacheController;
	/**
	 * These flags decide which context menu entries appear and whether their handlers act.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareItem = true;
	/**
	 * Refresh menu item that hosts the spinner; it is null until onCreateOptionsMenu finds it, and
	 * stays null when the menu has no refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * progressPending records a spinner requested before the menu existed, and onCreateOptionsMenu
	 * starts it once refreshItem is found; refreshPending keeps the refresh entry in the menu.
	 * Both are saved across recreation.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * True while the info dialog is open; onPrepareDialog fills the dialog only when it is set,
	 * and it is saved so a recreated activity keeps the state.
	 */
	boolean showingTrackInfo;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used up
	 * after one play attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Started when the cache service connects, cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one instead
	 * of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Builds the share text for an item and wraps it in the listening_to string; a null item gives
	 * listening_to with an empty text. Parts that are null or empty are left out, and the
	 * parentheses appear only when at least one of artist, album and year is present.
	 */
	private String formatNowPlaying(AudioItem item) {

		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The first present part gets no comma in front. For example, title "Song" with no
				// artist, album "LP" and year "1999" gives "Song (LP, 1999)"; artist "A" alone
				// gives "Song (A)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						} else {
							if (haveYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// Remote items also get their URI, after a space, so the shared text points at the
				// source.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				// Without a title the URI alone is used, or an empty text when the URI is empty
				// too.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is granted. The code and index are
	 * recorded first, so the dialog, the permission callback and onActivityResult can finish the
	 * request later. If the permission is missing, a rationale dialog is shown when the platform
	 * asks for one, and the permission is requested directly otherwise; onRequestPermissionsResult
	 * then calls setAsSound. If it is already granted, codes 1, 2 and 3 map to ringtone,
	 * notification and alarm at once.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Reads pendingRequestCode at click time; it was stored at
										// the top of the enclosing method.
										ActivityCompat.requestPermissions(
												Audio321993.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									}
									// Cancel, or any other button, drops the pending request, so
									// no permission request is made.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						};

				// Dismissing with back or a touch outside also drops the request.
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						};

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(
						this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}

		} else {

			// Permission was previously granted.  Go ahead and set the sound.

			switch (requestCode) {
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared after use, so a later onActivityResult does not replay the request.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing ageMillis as its
	 * maximum age. PlaylistManagerReceiver takes the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts, adopting the loaded list or falling back to expandPlaylist.
	 */
	private void loadPlaylist(long ageMillis) {

		Intent intent = new Intent(
				"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.action.LOAD",
				null, this, Audio321993_PlaylistManager.class);

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME",
				"Audio321993_playlist.json");

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageMillis);

		startService(intent);
	}

	/**
	 * One listener serves both OK and Cancel, telling them apart by the button id; cancelListener
	 * covers a dismissal without any button.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		final android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Final step of a track info fetch, called from the task listeners. It clears currentTask and
	 * pendingItem right away, then posts the dialog work to handler, which was created with the
	 * activity on the main thread, so the views are only touched from that thread.
	 */
	private void showTrackInfo(
			final AudioItem item,
			final StreamInfo info,
			final TrackInfo tags) {

		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String shoutcast;
					// Stream branch, used when a status reply arrived. The title becomes the item
					// title, a blank line and the stream's current title when it has one, and the
					// stream text lists status, listeners, peak, maximum and bitrate, one per
					// line. Without a reply the tag title wins over the item title when it is not
					// empty.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int resId;
						if (info.status != 0) {
							resId = R.string.metadata_status_online;
						} else {
							resId = R.string.metadata_status_offline;
						}
						StringBuilder builder = new StringBuilder();
						builder.append(getString(resId)).append(separator);
						builder.append(getString(R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners))).append(separator);
						builder.append(getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners))).append(separator);
						builder.append(getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners))).append(separator);
						builder.append(getString(R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate)));
						shoutcast = builder.toString();
					} else {
						trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0)
								? tags.title : item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year come from a file's tags. Without tags they are cleared,
					// so onPrepareDialog hides their sections.
					trackInfoArtist = (tags != null && tags.artist != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null && tags.album != null) ? tags.album : "";
					trackInfoYear = (tags != null && tags.year != null) ? tags.year : "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top of the description.
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					differsFromLastBad(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's list and the service's list, redraws the
	 * rows, updates the indicator and stores the mode name under PLAYLIST_MODE, where
	 * getShuffleMode reads it back. A non-empty message is toasted; menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service list already has the same order as the local one, for example
				// because it is the same object shuffled just above, it is not shuffled a second
				// time, so the two stay in step; a list in a different order gets its own shuffle.
				boolean shuffled = true;
				if (playlist != null) {
					shuffled = !serviceList.hasSameOrder(playlist);
				}
				if (shuffled) {
					serviceList.shuffle();
				}
			}
		}
		if (recycler.getAdapter() != null) {
			recycler.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						mode.name()
				);
				// commit stores the value before returning, so the next getShuffleMode already
				// sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sequential shows the shuffle icon in accentColor; shuffle keeps the current drawable and
	 * uses tintColor to mark it active. The labeled block lets the default branch set its own
	 * filter and jump past the shared setColorFilter after the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			endHandler:
			{
				int color;
				switch (mode) {
					case SEQUENTIAL: {
						shuffle.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_shuffle_black_24dp));
						color = accentColor;
						break;
					}
					case SHUFFLE: {
						color = tintColor;
						break;
					}
					default: {
						shuffle.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_shuffle_black_24dp));
						shuffle.setColorFilter(accentColor,
								PorterDuff.Mode.SRC_IN);
						break endHandler;
					}
				}
				shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: the mode goes to the service and to the local
	 * list, the indicator is updated, and the mode is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						mode.name()
				);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon in accentColor, ONE_TRACK the repeat-one icon in tintColor and
	 * ALL_TRACKS the plain icon in tintColor. The setColorFilter after the switch runs last, so
	 * tintColor is the filter ALL_TRACKS ends with.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			endHandler:
			{
				int color;
				switch (mode) {
					case OFF: {
						repeat.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_repeat_black_24dp));
						color = accentColor;
						break;
					}
					case ONE_TRACK: {
						repeat.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_repeat_one_black_24dp));
						color = tintColor;
						break;
					}
					case ALL_TRACKS: {
						repeat.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_repeat_black_24dp));
						repeat.setColorFilter(
								ThemeUtils.resolveColor(Audio321993.this,
								R.attr.colorPrimary));
						color = tintColor;
						break;
					}
					default: {
						repeat.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_repeat_black_24dp));
						repeat.setColorFilter(accentColor,
								PorterDuff.Mode.SRC_IN);
						break endHandler;
					}
				}
				repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * True only for a non-null URL other than lastBadUrl; a null URL counts as not different, so
	 * no stream query starts for it.
	 */
	private boolean differsFromLastBad(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service gives for that name; CacheSyncTask uses it to confirm that a
	 * downloaded file is still there.
	 */
	private boolean isPlayingFile(String fileName) {
		return (audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists());
	}

	/**
	 * Null and empty messages are ignored; the Toast is created once with empty text and then
	 * given each message in turn.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service. If the service holds a different
	 * playlist object that does not match the new one, the method returns early and the service
	 * keeps what it has. If it matches, the service's current track stays selected in the new
	 * list. In every case where the service has a playlist, its playback state is copied across.
	 * startPosition is reset to 0 after each handover.
	 */
	private void assignPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkConsistency();
				if (!current.isEqualTo((Object) playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track that the service is playing selected.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Used when the app cannot write system settings. It stores the code and index; OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * checks before moving on to requestStorageAndSet. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(
			final int requestCode,
			final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:net.mivorio.dev341420.app419979"));
								startActivityForResult(
										intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Looks the view up once and caches it; it does nothing when the layout has no such view.
	 */
	private void setTotalTime(String time) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * An accent of -1 means there is no swatch color: the text color of the toolbar theme becomes
	 * tintColor when the theme resolves, and tintColor keeps its current value otherwise.
	 * accentColor starts equal to tintColor and becomes the theme's secondary color for that tint
	 * when the theme resolves. onCreate calls this with -1, and onToolbarSwatchReady with the
	 * swatch accent.
	 */
	private void applyToolbarTheme(int accent) {

		if (accent == -1) {
			int resId = ThemeUtils.resolveResourceId(
					Audio321993.this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				accent = ThemeUtils.getTextColor(
						ThemeUtils.getThemeContext(Audio321993.this, resId));
				tintColor = accent;
			}
		} else {
			tintColor = accent;
		}
		accentColor = tintColor;
		int resId = ThemeUtils.resolveResourceId(
				Audio321993.this,
				R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeContext(Audio321993.this, resId), tintColor);
		}

		// Controls, title and times get tintColor, while shuffle and repeat get accentColor
		// whatever their mode; updateShuffleIndicator and updateRepeatIndicator have to run
		// afterwards to show an active mode in tintColor.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, index valid and item
	 * found, item not a live stream, and for ringtones a device with telephony. Each failure shows
	 * its own long toast, and the failure messages name the type through getSoundTypeName, which
	 * throws for anything but the three RingtoneManager types.
	 */
	private void setAsSound(int trackIndex, int type) {

		// Sets the track as ringtone, notification sound or alarm sound
		// through SetRingtoneService.

		if ("mounted".equals(Environment.getExternalStorageState())) {

			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String unableToSetMessage = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, unableToSetMessage,
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist folder and the sound type;
							// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
							// broadcasts.
							Intent serviceIntent = new Intent(
									this, SetRingtoneService.class);
							serviceIntent.putExtra(
									"net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra(
									"net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra(
									"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String unableToSetMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, unableToSetMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Selects the row in the local list, then reads the item from the adapter, so nothing plays
	 * before refreshList has installed an adapter or while audioService is null. The list is
	 * handed to the service with start position 0 and autoplay off, and the play action is sent
	 * with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio321993.this,
					audioService.getClass());

			intent.putExtra(
					"net.mivorio.dev341420.app419979.extra.TRACK_INDEX",
					trackIndex);

			startService(intent);
			// Clearing titleView makes refreshPlayback look the view up again and, since titleView
			// is then null, take the title from the service.
			titleView = null;
			// When already bound the controls are refreshed now; otherwise binding with the same
			// intent leads to onServiceConnected, which calls refreshPlayback.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(
						intent,
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayback();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getSoundTypeName(int soundType) {

		int labelId = R.string.ringtone;

		switch (soundType) {

			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(labelId);
	}

	/**
	 * statusText keeps the shown text so it survives recreation, and so refreshPlayback and
	 * AudioServiceReceiver can compare it with the no_track string.
	 */
	private void setTrackTitle(String nowPlaying) {

		statusText = nowPlaying;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(nowPlaying);
		}
	}

	/**
	 * Rebuilds the list from the resource arrays through the manager. It first registers a
	 * PlaylistExpander result carrying the path, automatic expansion, the stored modes and this
	 * class name as the manager's current playlist, then sends EXPAND with the four array ids and
	 * the save-after flag. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio321993_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio321993/playlist_662281_647135_321993";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio321993_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio321993_track_files);

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio321993_track_titles);

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio321993_track_descriptions);

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio321993_track_types);

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME",
				"Audio321993_playlist.json");

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Does nothing until onCreate has found the recycler. The first call creates the adapter, with
	 * this activity as its click and context menu listener; later calls only swap the adapter's
	 * playlist. The list then scrolls to the row stored as listIndex by savePlaybackState, or to 0
	 * when none is stored.
	 */
	private void refreshList() {

		if (null == recycler) {
			return;
		}

		if (null == recycler.getAdapter()) {
			recycler.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio321993));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// A track requested by the launching intent takes priority over autoplayFirst. Because
			// && binds tighter than ||, playback starts when the service is stopped, or when it is
			// paused on a different playlist. A pause on this same playlist is left alone. Either
			// way, the request is used up after one attempt.
			if (autoPlayTrack >= 0) {
				boolean matched =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !matched) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoplayFirst) {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !matched) {
					playTrack(0);
				}
			} else {
				// When neither autoplay source is set, the method returns without touching
				// autoplayFirst.
				return;
			}
			autoplayFirst = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; savePlaybackState and
	 * refreshList use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"net.mivorio.dev341420.app419979.AudioActivity",
				MODE_PRIVATE
		);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name. The fallback to the list, then the service, then OFF
	 * applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when there is none (for example an empty list), for
	 * refreshList to scroll back to, plus the playlist's playback state name and current index.
	 * onPause and the refresh menu action call it.
	 */
	private void savePlaybackState() {
		if (null != layoutManager) {
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playbackState.name()
						);
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Takes the AudioService instance from the binder when binding completes. A disconnect clears
	 * only serviceBound, and audioService keeps its last value.
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(
						ComponentName name, IBinder bound) {

					audioService = (AudioService)
							((ServiceBinder) bound).serviceReference.get();
					serviceBound = true;

					refreshPlayback();

					// Reconnecting to a service that is paused on this list starts the time
					// blinking again.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

					// The playlists are reconciled here. If the service holds this same list with
					// tracks, the activity adopts the service's object, so both share index and
					// state. If the service has no list or an empty one, it gets the local one. If
					// it plays a different list, neither side is changed. Any pending autoplay
					// request then runs once.
					if (playlist != null && audioService != null) {
						Playlist servicePlaylist =
								audioService.getPlaylist();
						if (servicePlaylist != null
								&& servicePlaylist.size() != 0) {
							if (playlist.isSamePlaylist(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter)
										recycler.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
						}
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoplayFirst = false;
						} else if (autoplayFirst) {
							playTrack(0);
							autoplayFirst = false;
						}
					}

					// Indicators are redrawn from the stored modes, since applyToolbarTheme may
					// have painted both in accentColor.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}

			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(
						ComponentName name, IBinder bound) {

					audioCacheService = (AudioCacheService)
							((ServiceBinder) bound).serviceReference.get();
					cacheBound = true;
					// Both calls run before the sync task starts, so the task reads the cache
					// state they set up.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.loadIfNotFound(
							"Audio321993_cache.dat");

					// Brings the download states of the rows in step with the files and the player.
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Audio321993.this;
					cacheTask.execute();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					// Only the flag and controller are reset; audioCacheService keeps its last
					// value.
					cacheController = null;
				}

			};

	/**
	 * True when the service is known and its playlist is the same playlist as the activity's by
	 * isSamePlaylist; it decides which controls and broadcasts act on the service.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
		);
	}

	/**
	 * Next visibility the blink runnable applies to the current time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; task callbacks post their dialog work through
	 * it.
	 */
	private final Handler handler =
			new Handler();

	// Toggles the current time display while playback is paused.
	private BlinkHelper blinkTimer = new BlinkHelper(
			new Runnable() {

				@Override
				public void run() {
					// Each tick flips the current time's visibility; nothing happens until
					// setCurrentTime has looked the view up, and stopBlinking makes it visible
					// again.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								blinkVisible ?
										View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Before API level M there is no write-settings grant to check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * False only when a TelephonyManager is returned and it reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony being present.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts the refresh_indicator layout into the refresh item. If the menu is not built yet,
	 * progressPending records the request so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Restores the normal refresh item and clears the pending flag, so a rebuilt menu does not
	 * start the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Copies the service position into the seek bar and current time, then schedules itself one
	 * second later while the service plays, so the loop ends by itself on pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int position = audioService.getPosition();
							if (position != -1) {
								seekBar.setProgress(position);
								setCurrentTime(TimeFormatter.format(position));
							} else {
								seekBar.setProgress(position);
								setCurrentTime("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressRunnable, 1000L);
							}
						}
					}
				}
			};

	/**
	 * Looks the seek bar up on every call, because onStop clears it. With the service on this list
	 * and a track loaded, it sets the maximum to the duration, fills the title when none is shown
	 * yet or the no_track text is shown, shows position and duration (-1 as "0:00"), and starts
	 * the progress loop while playing. Otherwise the controls are disabled and reset to the
	 * no-track state.
	 */
	private void refreshPlayback() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(
									SeekBar seekBar,
									int progress,
									boolean fromUser) {
								// Only user drags seek, since the setProgress calls of the
								// progress loop pass fromUser as false. isPlayingPlaylist is
								// checked again at drag time because the service may have switched
								// lists after the listener was set.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTime(
												TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(
									SeekBar seekBar) {
							}

						});
				// audioService is known to be non-null here, because this branch requires it.
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so none keeps a playing state while the service is not on this
				// list.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list itself travels through setCurrentPlaylist, not the intent, and is registered before
	 * the SAVE intent goes out.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.action.SAVE",
				null, Audio321993.this,
				Audio321993_PlaylistManager.class
		);

		intent.putExtra(
				"net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME",
				"Audio321993_playlist.json"
		);

		Audio321993_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Also forces the time visible, since blinking may have left it hidden; nothing happens before
	 * the view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, and any other
	 * position plays that row.
	 */
	@Override
	public final void onItemClick(int selectedItem) {
		if (selectedItem < 0) {
			return;
		}
		playTrack(selectedItem);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Group 6 (track info) appears only when the item
	 * exists, 1 (ringtone) also needs telephony, and 1 to 4 each need their can* flag. An invalid
	 * position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Background pass that brings each row's cache entry in line with files on disk and with the
	 * player. It returns true when any entry changed, so onPostExecute redraws the rows. The class
	 * is static and reaches the activity through the activity field, set before execute; the loops
	 * stop early once the task is cancelled, which onStop does.
	 */
	static final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {

		Audio321993 activity;

		@Override
		protected final Boolean doInBackground(Void... ignored) {

			boolean playlistChanged = false;

			if (activity.playlist == null
					|| activity.audioCacheService == null) {

				// Without a list or a bound cache service there is nothing to check and nothing
				// changes.
				return new Boolean(false);
			}

			boolean autocacheEnabled = CacheSettings.isCacheEnabled();
			boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {

				// Playback states count only when the service is on this list; otherwise
				// currentItem is AudioItem.empty(), and the rules about the current track are
				// skipped through the playlistMatchesCurrent checks.
				boolean playlistMatchesCurrent =
						activity.playlist.isSamePlaylist(
								activity.audioService.getPlaylist());

				AudioItem currentItem = playlistMatchesCurrent
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {

					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						String audioItemUrl = item.uri;
						boolean currentTrackMatches = item.isSameAs(currentItem);

						if (activity.audioCacheService.isQueued(audioItemUrl)) {
							CacheItem cacheItem =
									activity.audioCacheService.getItem(audioItemUrl);

							// Verify that the cached file is still present.
							if (cacheItem.cached) {
								// A cached flag is kept only while caching is enabled and the file
								// still exists. For example, after caching is turned off, every
								// cached entry loses its flag and the list is redrawn.
								if (!(autocacheEnabled
										&& activity.isPlayingFile(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(audioItemUrl, false);
									playlistChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autocacheEnabled
										&& activity.isPlayingFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(audioItemUrl, true);
								} else {
									activity.audioCacheService.
											setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;
							// Queued downloads are restarted only when downloading is enabled and
							// the item is cacheable and not live.
							if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() &&
										!item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}

							} else if ((itemState == CacheItem.CacheState.PLAYING
									|| itemState == CacheItem.CacheState.STREAMING)
									&& (!playlistMatchesCurrent
									|| !currentTrackMatches)) {
								// Only the track being played keeps a playing state.
								activity.audioCacheService.
										setItemStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
								playlistChanged = true;
							}
						}

						// The service's current row gets STREAMING or PLAYING while the service
						// plays, and PAUSED while it is paused; in any other service state the
						// entry is left as it is.
						if (playlistMatchesCurrent && currentTrackMatches) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(audioItemUrl, state);
							playlistChanged = true;
						}
					}
				}

			} else {

				// Without the service only the file checks run, and no playback state is changed.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {

					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						String audioItemUrl = item.uri;

						if (activity.audioCacheService.isQueued(audioItemUrl)) {
							CacheItem cacheItem =
									activity.audioCacheService.getItem(audioItemUrl);

							// Verify that the cached file is still present.
							if (cacheItem.cached) {
								if (autocacheEnabled
										&& activity.isPlayingFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(audioItemUrl, false);
							} else {
								// Entries that are neither flagged as cached nor downloaded are
								// left alone.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (autocacheEnabled
										&& activity.isPlayingFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(audioItemUrl, true);
								} else {
									activity.audioCacheService.
											setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
								}
							}
							playlistChanged = true;
						}
					}
				}
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the redraw is skipped after cancellation, when nothing changed,
		 * or when there is no recycler.
		 */
		@Override
		protected final void onPostExecute(Boolean playlistChanged) {
			if (!isCancelled() && playlistChanged && activity.recycler != null) {
				RecyclerView.Adapter adapter =
						activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio321993_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(
				this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
	 * The grant is checked with canWriteSettings, not read from resultCode; if it is granted and a
	 * request is pending, the storage step follows, and otherwise the request is dropped. Every
	 * code still goes on to super.
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the local list to the service and plays the list's current index
					// with PLAYER_TYPE 0; with no list, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null, Audio321993.this,
							audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra(
							"net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);
					serviceIntent.putExtra(
							"net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, Audio321993.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, Audio321993.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous goes to the service only when it is on this list; otherwise it just
				// moves the local selection and redraws, and without a list an error toast is
				// shown. Next works the same way.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, Audio321993.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, Audio321993.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode current = getRepeatMode();
				switch (current) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id selects the action, as set in
	 * onCreateItemContextMenu. Handled groups return true even when their checks fail and nothing
	 * happens; unknown groups and position -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Only the item is stored here; onPrepareDialog for PROGRESS_DIALOG
							// picks the fetch task and starts it.
							pendingItem = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				}
				case 1: {
					// Sound entries need the write-settings grant first (requestWriteSettings,
					// then onActivityResult) and then the storage grant (requestStorageAndSet);
					// the group id doubles as request code 1 to 3.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStorageAndSet(1, position);
						} else {
							requestWriteSettings(1, position);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStorageAndSet(2, position);
						} else {
							requestWriteSettings(2, position);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStorageAndSet(3, position);
						} else {
							requestWriteSettings(3, position);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlaying =
										formatNowPlaying(audioItem);

								// An empty share text falls back to listening_to with the app
								// name.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(
											R.string.listening_to,
											AppNames.getName(
													this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				case 11: {
					// Download, then play
					if (playlist != null) {
						AudioItem streamItem =
								playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. When the cache service
						// is not bound, the same request goes out as a DOWNLOAD intent that
						// carries the autoplay PendingIntent.
						if (streamItem != null && streamItem.isCacheable() &&
								!streamItem.type.isLiveStream()) {
							// Each PendingIntent below gets its own request code from
							// IdGenerator.nextId(). PendingIntents that differ only in their extras
							// match each other, and with flags 0 an existing match is returned.
							// Without separate codes, a later download's play request could carry
							// an earlier track's index.
							int requestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = streamItem.title;
							Intent playIntent = new Intent(
									"net.mivorio.dev341420.app419979.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(
									"net.mivorio.dev341420.app419979.extra.TRACK_INDEX", position);
							playIntent.putExtra(
									"net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra(
										"net.mivorio.dev341420.app419979.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra(
									"net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX",
									Audio321993_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(
										"net.mivorio.dev341420.app419979.extra.TITLE", title);
							}
							Intent loadIntent = Audio321993_PlaylistManager.createLoadIntent(
									this, "Audio321993_playlist.json");
							// The play intent also carries a PendingIntent that reloads the
							// playlist file, with an id of its own from IdGenerator.
							playIntent.putExtra(
									"net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent autoplayIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(streamItem.uri,
											false, true, autoplayIntent);
								} else {
									Intent it = new Intent(
											"net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									it.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI",
											streamItem.uri);
									it.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", true);
									it.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(it);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Queue download
					if (playlist != null) {
						AudioItem streamItem =
								playlist.getItem(position);
						// Queuing uses the same cacheable, non-live check; when the cache service
						// is not bound, a DOWNLOAD intent with AUTOPLAY false is sent instead.
						if (streamItem != null &&
								streamItem.isCacheable() &&
								!streamItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(
										streamItem.uri);
							} else {
								Intent intent = new Intent(
										"net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI",
										streamItem.uri);
								intent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem streamItem =
								playlist.getItem(position);
						if (streamItem != null) {
							audioCacheService.cancelDownload(
									streamItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					// Groups 14 and 15 both play the row, like a tap on it.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Pause acts only on the row the service is playing from this list; start
						// position and autoplay are reset before the pause action is sent.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null, Audio321993.this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Stop follows the same rule as pause: only the service's current row of
						// this list is stopped.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null, Audio321993.this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Rewind
					if (audioService != null && playlist != null) {
						boolean needsUpdate = false;

						// Rewind on the current row seeks the player to 0 and resets the row's
						// download progress; on any other row only the progress is reset, and only
						// while the cache service is bound. Rows are redrawn when either of these
						// happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(
										playlist.getUri(position), 0);
							}
							needsUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setDownloadProgress(
									playlist.getUri(position), 0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete cached file
					if (playlist != null) {
						AudioItem streamItem =
								playlist.getItem(position);
						if (streamItem != null) {
							// Deletion goes to the bound cache service, or otherwise through a
							// DELETE intent carrying the item's URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCached(streamItem.uri);
							} else {
								Intent intent = new Intent(
										"net.mivorio.dev341420.app419979.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI",
										streamItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The order of steps matters: the controls stub is inflated before its buttons are looked up,
	 * the recycler is set up before anything can call refreshList, and the saved state is read
	 * before the loading decision, which depends on isShowingTrackInfo and isGettingInfo.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio321993_activity_title);

		final ViewStub controlsView =
				(ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id its own layout gives it, instead of taking
			// one from the stub.
			controlsView.setInflatedId(View.NO_ID);
			View inflated = controlsView.inflate();
			if (inflated == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prev =
				(ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		final ImageButton next =
				(ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		final ImageButton shuffle =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		final ImageButton repeat =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recycler = (RecyclerView)
				findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNames.getNameResId(this);
		}

		boolean isGettingInfo = false;
		boolean isShowingTrackInfo = false;

		// Restores the dialog, status and flag fields written by onSaveInstanceState; the keys
		// must match the ones used there.
		if (savedState != null) {

			isShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastBadUrl = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isGettingInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Row to start once both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoplayFirst = false;
		// While the manager is still loading or expanding for an earlier instance, no new load is
		// started; the result arrives as its broadcast.
		if (!Audio321993_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio321993_track_types,
					R.array.Audio321993_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// 86400000 ms is one day; the maximum age drops to 0 when the info dialog was open
				// or a fetch was running.
				long ageMillis = 86400000L;
				if (isShowingTrackInfo || isGettingInfo) {
					ageMillis = 0L;
				}
				loadPlaylist(ageMillis);

			} else {
				// Lists that cannot be expanded are built directly from the four resource arrays
				// and shown at once, without a manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio321993/playlist_662281_647135_321993";
				Playlist.PlaylistExpander resources = expander.withResources(
						this,
						R.array.Audio321993_track_files,
						R.array.Audio321993_track_titles,
						R.array.Audio321993_track_descriptions,
						R.array.Audio321993_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshList();
			}

		} else {
			// While the manager is busy, a fresh start derives both flags here because there is no
			// saved state to supply them; after recreation the restored values are kept.
			if (savedState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio321993_track_types,
						R.array.Audio321993_track_files);
			}
			if (Audio321993_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = (
				(WindowManager)
						getSystemService(Context.WINDOW_SERVICE)
		).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// First theming pass, with no swatch color yet.
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id and refilled by onPrepareDialog each time they are
	 * shown, which is why the info view is kept in trackInfoView. OK and cancel clear
	 * showingTrackInfo, so the state saved afterwards no longer marks the dialog as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				LayoutInflater inflater =
						LayoutInflater.from(Audio321993.this);
				trackInfoView =
						inflater.inflate(
								R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				return builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case PROGRESS_DIALOG: {
				ProgressDialog dialog =
						new ProgressDialog(this);
				dialog.setMessage(
						getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialog) {
								// Cancelling the progress dialog interrupts the running task and
								// removes the dialog, so the next showDialog builds a new one;
								// with no task running nothing happens here.
								if (currentTask != null) {
									currentTask.cancel(true);
									currentTask = null;
									pendingItem = null;
									removeDialog(PROGRESS_DIALOG);
								}
							}
						});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share stays an always-visible action while showShareItem is set. The refresh entry is kept
	 * only while refreshPending is set, and a spinner requested earlier starts now that
	 * refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(
				inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any running info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that leave handled false also go to super, and the result is then super's; the shuffle
	 * entries always take that path after applying their mode, and the repeat entries do when
	 * there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// Refresh stores the scroll position, then rebuilds the list from resources
				// through the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// The share text comes from the service when it has a track, skipping the no_track
				// text and adding a remote item's URI; otherwise it comes from the local current
				// item, with the app name as the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
							&& !text.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, text);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							AppNames.getName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, Audio321993.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saving here covers every way of leaving the screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section (heading, divider line and text) is shown only when its
	 * field is non-empty and is removed from layout with GONE otherwise; an empty title falls back
	 * to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View view = null;
		TextView textView = null;

		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title == null || 0 == title.length()) {
							title = getString(
									R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								final ScrollView scrollView = sv;
								// The scroll is applied in a posted runnable, after the new text
								// has been laid out, so scrollTo has the content height to work
								// with.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch that fits the pending item: a StreamInfoTask for live streams, an
			// AssetInfoTask on an asset file descriptor for assets, and a UrlInfoTask otherwise.
			// Every result goes to showTrackInfo, which closes this dialog and opens the info
			// dialog.
			case PROGRESS_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose last query failed is not queried again; its info is shown
						// at once with empty stream info.
						if (differsFromLastBad(item.uri)) {
							pendingItem = item;
							StreamInfoListener listener =
									new StreamInfoListener() {
										@Override
										public void onStreamInfo(
												StreamInfo info) {
											// A null or empty reply marks this URL as bad for
											// later requests.
											if (info == null || info == StreamInfo.empty()) {
												lastBadUrl = item.uri;
											}
											showTrackInfo(item, info, null);
										}
									};
							StreamInfoTask task = new StreamInfoTask(listener);
							currentTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamInfo.empty(), null);
						return;
					}
					pendingItem = item;
					TrackInfoListener listener =
							new TrackInfoListener() {
								@Override
								public void onTrackInfo(
										TrackInfo tags) {
									showTrackInfo(item, null, tags);
								}
							};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String assetName = item.uri;
							String assetFolder = playlist.folder;
							// Assets inside the playlist folder are opened as folder, "/" and
							// name; for example, folder "tracks" and name "a.mp3" give
							// "tracks/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							return;

						} catch (IOException ex) {
							// A missing asset ends the fetch and closes the progress dialog
							// without showing the info dialog.
							ex.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
							return;
						}
					}
					UrlInfoTask task = new UrlInfoTask(listener);
					currentTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				// With no pending item there is nothing to fetch, so the dialog is removed;
				// posting the removal lets this prepare call return first.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
				int id = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match those used by requestStorageAndSet. Only the first result is read, since
	 * a single permission was requested, and the pending values are cleared afterwards in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For manager-built lists it reloads what the manager last reported: EXPANDED expands again,
	 * and SAVED loads the file with a one-day maximum age; any other status keeps the current
	 * list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio321993_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that an instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the ones read in onCreate. pendingItem is stored only while a fetch is
	 * running, and the scroll offset only while the info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binding is requested at most once until onStop; the START intent carries PLAYER_TYPE 0. Each
	 * receiver is registered only while its field is null, because onStop clears the fields after
	 * unregistering. refreshPlayback runs last, so the controls reflect the service as far as it
	 * is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"net.mivorio.dev341420.app419979.audio.action.START",
					null, Audio321993.this,
					AudioService.class
			);
			intent.putExtra(
					"net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
			bindService(
					intent, serviceConnection,
					Context.BIND_AUTO_CREATE
			);
		}
		// The download cache serves the download entries of the rows' menus.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		refreshPlayback();
	}

	/**
	 * Undoes onStart. Saving is skipped while the manager is already saving. Unbinding also runs
	 * when binding was only requested, because bindService had already registered the connection.
	 * Cached views are cleared so refreshPlayback and setTrackTitle look them up again after a
	 * restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio321993_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A primary of -1 means there is no swatch color, so the controls bar keeps its background;
	 * the accent is passed on, and -1 there falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlsView = (LinearLayout)
					findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while the service plays this
	 * activity's list.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	// SetRingtoneReceiver handles broadcasts from SetRingtoneService.

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev341420.app419979.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// PlaylistManagerReceiver handles broadcasts from the PlaylistManager.

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				// The playlist was loaded from the saved playlist file.
				case "net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_LOADED": {
					// Computed before playlist is replaced, so it compares the service's list with
					// the old one. It is false with no service or with a service on another list,
					// and true when the service has no list; when true, the new object becomes the
					// service's list after assignPlaylist.
					boolean isSamePlaylist = true;
					if (audioService == null
							|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
						isSamePlaylist = false;
					}
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// The manager hands the list over through its static getCurrentPlaylist, and
					// the stored modes replace whatever modes the list carried.
					Playlist list = Audio321993_PlaylistManager.getCurrentPlaylist();
					if (list != null) {
						playlist = list;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						assignPlaylist(playlist);
						refreshList();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						// The adopted list, with the applied modes, is written back to the
						// playlist file.
						savePlaylist();
						if (isSamePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
						refreshPlayback();
						if (audioService != null && isPlayingPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
					break;
				}
				// Nothing from the saved playlist file.  Expand the raw
				// tracks list instead.
				case "net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED": {
					// Nothing was loaded, so the list is built from the resource arrays instead.
					expandPlaylist();
					break;
				}
				// The playlist was expanded.  Use it.
				case "net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_EXPANDED": {
					boolean isSamePlaylist = true;
					if (audioService == null
							|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
						isSamePlaylist = false;
					}
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist list = Audio321993_PlaylistManager.getCurrentPlaylist();
					if (list != null) {
						playlist = list;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						assignPlaylist(playlist);
						refreshList();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (isSamePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
					// The spinner stops even when no list came back.
					stopRefreshAnimation();
					break;
				}
				case "net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.PLAYLIST_SAVED": {
					break;
				}
				case "net.mivorio.dev341420.app419979.Audio321993.PlaylistManager.broadcast.ERROR": {
					String statusString =
							intent.getStringExtra(
									"net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						// valueOf throws IllegalArgumentException for an unknown status text; of
						// the statuses, only ERROR_EXPANDING changes the screen, by stopping the
						// spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status) {
							case ERROR_SAVING:
							case ERROR_LOADING: {
								break;
							}
							case ERROR_EXPANDING: {
								stopRefreshAnimation();
								break;
							}
							default: {
								break;
							}
						}
					}
					break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// AudioServiceReceiver handles broadcasts from AudioService.

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored while the service is not on this list, so playback started
		 * from another screen does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"net.mivorio.dev341420.app419979.extra.STATE");
				intent.getIntExtra(
						"net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws for null or any
				// other text.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and clears the position.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Stopped resets the position and shows play; the title is blanked unless it
					// already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)
									findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing goes through refreshPlayback, which restarts the progress loop.
					case Playing: {
						refreshPlayback();
						updatePlayControls(true);
						stopBlinking();
						break;
					}
					// Paused starts blinking the current time.
					case Paused: {
						updatePlayControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after every state change, so each row's state follows the
				// player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text arriving while the service is stopped
				// blanks the title, unless the title already shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying =
							getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if (!"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra(
						"net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
}
