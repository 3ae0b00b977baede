/*
 * Runs a playlist screen whose list, play and pause buttons, seek bar and status line mirror a
 * bound AudioService that holds the playing playlist. onCreate either builds the playlist from
 * resource arrays or asks the Audio321992_PlaylistManager service to load or expand it. That reply
 * arrives as a local broadcast that replaces the playlist field, refreshes the adapter and hands
 * the list to the playback service. Buttons and row menus act by sending action intents to
 * AudioService, AudioCacheService or SetRingtoneService, and AudioServiceReceiver turns state,
 * position and title broadcasts back into view updates. The service bindings and the three
 * registered receivers are set up in onStart and torn down in onStop, while shuffle and repeat
 * modes persist in shared preferences and are read through getShuffleMode and getRepeatMode.
 */
package net.mivorio.dev341420.app419979;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is the click listener for its own control buttons, and it is also the item-click
 * and context-menu listener for PlaylistAdapter, because refreshAdapter passes this for both
 * listener arguments. Row taps therefore end in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Audio321992 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Kept so refreshAdapter can scroll to the saved "listIndex", and so savePlaybackState can
     * read the first fully visible row before the activity pauses.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up once in onCreate. setShuffleMode, updateControls, playTrackAt and the broadcast
     * receivers call its methods without a null check, so those paths assume onCreate has already
     * run.
     */
    protected RecyclerView recyclerView;
    /**
     * Set when the track-info dialog (id 2) is shown and cleared by its OK button or by cancelling
     * it. It is saved in the instance state; a restored true makes onCreate load the playlist with
     * an age limit of 0 and lets onPrepareDialog refill the dialog from the saved strings.
     */
    boolean showingTrackInfo;
    /**
     * The resource id for the application name.
     */
    int appNameResId = -1;
    /**
     * Together with pendingItemIndex this holds one waiting ringtone request. A value of -1 in
     * either field means nothing is waiting, which onActivityResult checks before it resumes a
     * request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The playlist the list shows. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded list. onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, so afterwards index and state changes made by either side are
     * seen by both.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resource arrays describe a playlist that needs expanding. In that case
     * the playlist lives in the manager's JSON file: onStop saves it, onRestart reloads or
     * re-expands it, and needRefreshAction puts the refresh item in the menu. The flag is restored
     * from the instance state on recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start index 0 of the playlist once both a
     * playlist and a bound service exist. onCreate resets it to false.
     */
    private boolean pendingAutoRefresh;
    /**
     * One Toast is built lazily and reused by showToast, so a new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * applyColorTheme sets tintColor on each call, and sets accentColor whenever a colour is
     * passed in or the toolbar theme resolves. accentColor tints play, pause, previous, next and
     * the title and time labels, and it also marks the shuffle and repeat indicators as active;
     * tintColor tints those indicators when they are inactive.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The bound playback service
     */
    private AudioService audioService;
    /**
     * True when bound to an AudioService
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart therefore doesn't request the connection
     * again while one is outstanding, and onStop unbinds even when onServiceConnected has not run
     * yet.
     */
    private boolean serviceBindPending = false;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds to a row's menu.
     * onContextItemSelected checks them again before acting on the ringtone, notification, alarm
     * and share entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Receiver for the broadcasts the music service sends when the track changes, playback state changes, or the playback position changes
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager. onStart creates and registers them, and onStop unregisters them and sets
     * them to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. Only broadcasts sent through LocalBroadcastManager in this process
     * reach the receivers registered with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh menu item, used to show the refresh progress
     */
    private MenuItem refreshMenuItem;
    /**
     * Flag set to true when the refreshMenuItem is not yet created and the progress bar should start when it is
     */
    private boolean progressWhenReady;
    /**
     * Flag set if the playlist is expandable and the refresh menu item is added
     */
    private boolean needRefreshAction;

    /**
     * The playback position SeekBar
     */
    private SeekBar seekBar;
    /**
     * The label next to the seek bar that shows the playback position
     */
    private TextView elapsedTextView;
    /**
     * The label next to the seek bar that shows the track length
     */
    private TextView totalTextView;
    /**
     * The label in the row below the playback controls showing the status text (normally the track title)
     */
    private TextView titleTextView;
    /**
     * The playback control buttons
     */
    private ImageButton playButton;
    /**
     * Looked up in onCreate and again on demand by updatePlayPauseButtons, which keeps exactly one
     * of playButton and pauseButton visible when both exist.
     */
    private ImageButton pauseButton;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the description's scroll offset from it.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the dialog's description. It is saved in the instance state and reapplied
     * by onPrepareDialog after layout, and every new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the dialog sections, filled by the info lookups and saved across recreation.
     * onPrepareDialog hides the artist, album, year, shoutcast or description section whose string
     * is null or empty, and shows a fallback for an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is wanted. It is set before dialog 3 is shown, and onPrepareDialog reads
     * it to start a lookup. It is cleared when a result or failure arrives, when the progress
     * dialog is cancelled and in onDestroy. It is saved as a parcelable so a lookup interrupted by
     * recreation can be started again.
     */
    AudioItem pendingTrackItem;
    /**
     * The currently executing info task
     */
    TrackInfoTask currentTask;
    /**
     * volatile so differsFromLastBad sees a write made on another thread. A live item whose URI
     * equals this value shows only basic info and is not fetched again.
     */
    volatile String lastBadUrl;
    /**
     * The track index passed in an Intent as 'AutoPlayTrack'
     */
    private int autoPlayTrack = -1;
    // Audio Cache
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheController cacheController;

    private static boolean readyFlag = true;
    /**
     * Static, so one checker serves every instance of the activity. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The text shown in the area just below the controls that normally shows the title of the track currently playing (if playing) or the status of the service (if not playing)
     */
    private String statusText;

    /**
     * BlinkHelper instance that alternately shows and hides the elapsed time text to signal that playback is paused
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run applies the value blinkVisible had and then flips it. With the initial
            // false, the first run hides the elapsed time, the second shows it, and so on.
            // stopBlink makes the label visible without touching the flag, so the next blink
            // follows whatever value the flag was left at.
            if (elapsedTextView != null) {
                if (blinkVisible) {
                    elapsedTextView.setVisibility(View.VISIBLE);
                } else {
                    elapsedTextView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from the info-task
     * callbacks change dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Read and toggled only by the blink runnable.
     */
    private boolean blinkVisible = false;

    /**
     * The rotation of the display when the activity was created
     */
    private int displayRotation = -1;

    /**
     * Create a status description from item metadata
     *
     * @param item the AudioItem to get metadata from
     * @return status description
     */
    private String describeItem(AudioItem item) {
        // Builds the argument for the listening_to string. Worked example: a local item with title
        // "Song", an empty album, year "1999" and genre "Rock" gives "Song (1999, Rock)"; a remote
        // item would add a space and its URI. An untitled item uses its URI alone. A null item, or
        // one with neither title nor URI, passes an empty string, so the result still carries the
        // listening_to wording.
        String artistText = "";

        if (item != null) {
            artistText = item.title;

            if (artistText != null && artistText.length() > 0) {
                String albumText = item.album;
                String yearText = item.year;
                String genreText = item.genre;

                boolean haveAlbum = albumText != null && albumText.length() > 0;
                boolean haveYear = yearText != null && yearText.length() > 0;
                boolean haveGenre = genreText != null && genreText.length() > 0;

                // Parentheses are added only when at least one of album, year and genre is
                // non-empty. The nested branches join the present parts in the order album, year,
                // genre with ", " between them, so no comma leads or trails.
                if (haveAlbum || haveYear || haveGenre) {
                    artistText += " (";

                    if (haveAlbum) {
                        artistText += albumText;

                        if (haveYear) {
                            artistText += ", " + yearText;

                            if (haveGenre) {
                                artistText += ", " + genreText;
                            }
                        } else if (haveGenre) {
                            artistText += ", " + genreText;
                        }
                    } else if (haveYear) {
                        artistText += yearText;

                        if (haveGenre) {
                            artistText += ", " + genreText;
                        }
                    } else if (haveGenre) {
                        artistText += genreText;
                    }

                    artistText += ")";
                }

                if (item.isRemote()) {
                    if (artistText.length() > 0) {
                        artistText += " ";
                    }

                    artistText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                artistText = item.uri;
            } else {
                artistText = "";
            }
        }

        return getString(R.string.listening_to, artistText);
    }

    /**
     * Make sure external storage can be written, then set the track as the ringtone of the type requested
     *
     * @param itemIndex the track's index in the playlist
     */
    private void requestRingtonePermission(int ringtoneType, int itemIndex) {
        // Both fields carry one pending request across the permission round trips.
        // pendingRequestCode holds the ringtone type (1 ringtone, 2 notification, 3 alarm) and
        // pendingItemIndex holds the playlist index. They are set before any dialog or request
        // starts because onRequestPermissionsResult and onActivityResult read them back later.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        // Without WRITE_EXTERNAL_STORAGE, the method only starts the permission flow and returns.
        // The ringtone is then set by onRequestPermissionsResult, which receives the ringtone type
        // as its request code and reads the index from pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation first, a confirm dialog comes before the
            // system prompt. OK requests the permission with the stored type as the request code;
            // any other button, or a cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE://yes button
                                ActivityCompat.requestPermissions(Audio321992.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE://no button
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            return;
        }

        // Permission already held: types 1, 2 and 3 map to RingtoneManager's ringtone,
        // notification and alarm constants, and any other value sets nothing. In every case the
        // pending fields are cleared afterwards, so a later onActivityResult cannot replay this
        // request.
        switch (ringtoneType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);

                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxSaveAgeMS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver rebuild the list with expandPlaylist. onCreate and
     * onRestart pass 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private void requestPlaylistLoad(long maxSaveAgeMS) {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.action.LOAD", null, Audio321992.this, Audio321992_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321992_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAgeMS);
        startService(intent);
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument. Dismissing with
     * back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio321992.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Runs on whatever thread the stream info listener calls from, so the lookup is marked
        // finished here and all view work is posted to handler. Clearing pendingTrackItem first
        // also keeps PlaylistManagerReceiver's final check from starting another lookup for this
        // item.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // Extra stream details are shown only when info is non-null and is not, by
                    // reference, the StreamInfo.empty() value. Example: a stream title "Live Set"
                    // turns the title into the item's title, a blank line, then "Live Set". The
                    // shoutcast section then lists status, current and unique listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Streams carry no artist, album or year here, so onPrepareDialog hides those
                    // sections. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Update the indicator showing the shuffle mode
     *
     * @param shuffleMode the current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on tints the icon with accentColor, and sequential tints it with tintColor. An
        // unexpected mode resets the drawable and tint and returns before the common tint at the
        // end.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color = tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    break;

                case SHUFFLE:
                    color = accentColor;

                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the playlist shuffle mode
     *
     * @param shuffleMode the new shuffle mode
     * @param message     the message to display in a Toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the activity playlist and to the service playlist, which can be one
        // shared object after onServiceConnected. It then redraws the list, updates the indicator
        // and persists the choice. The activity playlist is shuffled first so the service side can
        // be compared with it.
        Playlist currentPlaylist = playlist;
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no activity playlist, or
                // when hasSameOrder reports that its order differs from the freshly shuffled
                // activity playlist. Otherwise it keeps its order.
                boolean needReshuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;

                if (needReshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The list is redrawn because row order or highlighting may have changed with the new
        // mode.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored and getShuffleMode reads it back with valueOf, so
                // renaming a ShuffleMode constant makes a previously saved preference throw on
                // read. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the indicator showing the repeat mode
     *
     * @param repeatMode the current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in tintColor, ONE_TRACK shows the repeat-one icon in
        // accentColor, and ALL_TRACKS shows the plain icon in accentColor. The tint applied after
        // the switch is the one that remains.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color = tintColor;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;

                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the playlist repeat mode
     *
     * @param mode the new repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Both the service and the activity playlist get the mode, the indicator follows, and the
        // name is stored under REPEAT_MODE for getRepeatMode. A non-empty message is shown as a
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the visibility of the play/pause buttons
     *
     * @param forPause true to show the pause button
     */
    private void updatePlayPauseButtons(boolean forPause) {
        // The pause button is shown only if the caller asks for it and the service is playing this
        // activity's playlist. A service busy with another playlist therefore leaves the play
        // button visible.
        boolean playing = forPause && audioService != null && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as not different, so an item with no URI never starts a stream lookup.
        // When lastBadUrl is null, any non-null URL differs.
        return url != null && !url.equals(lastBadUrl);
    }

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
     * Ask the user to allow changing the ringtone
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        // Stores the request the same way requestRingtonePermission does, then offers the system
        // write-settings screen for this package. Request code 50 ties that screen to
        // onActivityResult, which resumes through requestRingtonePermission. A request can
        // therefore pass through this screen and then the storage permission prompt before the
        // ringtone is set.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE://yes button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev341420.app419979"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE://no button
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Set the text shown after the elapsed playback time
     *
     * @param text the time text to display
     */
    private void setTotalTimeText(String text) {
        // The label is looked up on first use and cached. If the view is missing, the call does
        // nothing.
        if (totalTextView == null) {
            totalTextView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTextView != null) {
            totalTextView.setText(text);
        }
    }

    /**
     * Update the activity with the current color theme
     *
     * @param color the theme accent color, or -1 to get which accent color to use from the color theme's primary color
     */
    private void applyColorTheme(int color) {
        // -1 asks for the toolbar theme's text colour as the accent; when that theme attribute
        // resolves to 0, the previous accentColor stays. onCreate passes -1, and
        // onToolbarSwatchReady passes the swatch's text colour.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(Audio321992.this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(Audio321992.this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Set tinting color
        tintColor = accentColor;

        // tintColor starts as the accent and becomes the theme's secondary colour for that accent
        // when the toolbar theme resolves. This lets inactive indicators look different from
        // active ones, which use accentColor.
        int themeId = ThemeUtils.resolveResourceId(Audio321992.this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemeContext(Audio321992.this, themeId);

            tintColor = ThemeUtils.getSecondaryColor(themeContext, accentColor);
        }

        // Set the colors
        ImageView imageView = (ImageView) findViewById(R.id.play);

        // Each control is tinted separately, and any view missing from the inflated layout is
        // skipped.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Set the audio track identified by the context menu's identifier as the ringtone of the type specified
     *
     * @param itemIndex the track's index in the playlist
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // A request must pass four checks before SetRingtoneService is started: external storage
        // is mounted, the index names an item, the item is not a live stream, and a plain ringtone
        // needs a device with telephony. Each failure is reported with a long toast.
        // getRingtoneTypeName throws for anything but the three RingtoneManager constants, so
        // ringtoneType must be one of them.
        String sdStatus = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without phone
                        // hardware; only TYPE_RINGTONE is refused there.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist's asset folder and the type.
                            // Its success or error reply comes back as a local broadcast to
                            // SetRingtoneReceiver.
                            intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Repeating task that updates the seek bar while playing
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves the seek bar and elapsed label to the service's position, then schedules
            // itself again after 1000 ms while the service reports playing. The chain ends once
            // playback stops, the service is gone, or onStop has set seekBar to null.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means none is known, and the label then shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setElapsedTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setElapsedTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule this task again in one second
                        seekBar.postDelayed(blinkRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play the track at the given playlist index
     *
     * @param itemIndex the track's index in the playlist
     */
    private void playTrackAt(int itemIndex) {
        // The playlist index is moved first, so the list shows the choice even if no play command
        // follows. The item comes from the adapter, which therefore must already be set; with no
        // item or no service, nothing is sent.
        Playlist currentPlaylist = playlist;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        // The service receives the activity's playlist each time, so it plays the picked row even
        // if it held a different list. startPosition 0 starts the track from its beginning.
        if (item != null && audioService != null) {
            // Give the service the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Send command to service to play the selected item
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", itemIndex);

            startService(playIntent);

            // Dropping the cached title view makes the next updateControls refresh the title from
            // the service's now-playing text. That refresh happens only while titleTextView is
            // null or the status is empty or no_track.
            titleTextView = null;

            // Not bound yet: binding with the play intent lets onServiceConnected call
            // updateControls. When already bound, the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Set the text shown before the duration
     *
     * @param text the time text to display
     */
    private void setElapsedTimeText(String text) {
        if (elapsedTextView == null) {
            elapsedTextView = (TextView) findViewById(R.id.time_current);
        }

        if (elapsedTextView != null) {
            elapsedTextView.setText(text);
        }
    }

    /**
     * Produces "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append("Audio");
        return nameBuilder.toString().toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState stores it
     * and updateControls and AudioServiceReceiver compare it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleTextView == null) {
            titleTextView = (TextView) findViewById(R.id.track_title);
        }

        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Playlist expander">

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the manager service. The built
        // expander playlist is handed over through the static setCurrentPlaylist before
        // startService. The intent names the four arrays to read and the file to write, and asks
        // for a save when done. The finished list arrives as a PLAYLIST_EXPANDED broadcast, and
        // until then the refresh item shows a spinner.
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio321992_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio321992/playlist_662281_647135_321992";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio321992_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321992_track_files);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321992_track_titles);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321992_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321992_track_types);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321992_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    // </editor-fold>

    /**
     * Configure the RecyclerView with the current playlist
     */
    private void refreshAdapter() {
        // Without a RecyclerView nothing can be shown, so the method returns before any auto-play
        // logic.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap the adapter's playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio321992.this, this, this, playlist, R.layout.audio_list_row_audio321992));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // listIndex comes from savePlaybackState through the activity's own preferences
        // (getPreferences), a file separate from getPrefs. With nothing saved, the list scrolls to
        // row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service. If either is missing, autoPlayTrack
        // and pendingAutoRefresh are left for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playAny = playlist.isSamePlaylist(audioService.getPlaylist());

                // Because && binds tighter than ||, the condition means stopped, or paused on a
                // different playlist; a playing service, or one paused on this playlist, is not
                // interrupted. Example: autoPlayTrack 2 with the service paused on this playlist
                // gives playAny true, so nothing plays, and autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !playAny) {
                    // Play now
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoRefresh) {
                boolean playFirst = false;
                boolean playAny = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playAny) {
                    // Playback is stopped or service has a different playlist so play first song in the new playlist
                    playFirst = true;
                }

                if (playFirst) {
                    // Play now
                    playTrackAt(0);
                }
            } else {
                // Neither flag is set, so the method returns; pendingAutoRefresh is already false
                // on this path.
                return;
            }

            pendingAutoRefresh = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. listIndex and the playback details go to
     * the separate file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app419979.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // valueOf never returns null, and an unknown stored name throws
            // IllegalArgumentException. The fallback chain below therefore runs only when getPrefs
            // returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default;
        // an unknown stored name throws here too.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Save the current playback state
     */
    private void savePlaybackState() {
        // Called from onPause and before a refresh. It writes listIndex, the playlist's playback
        // state name and its current index; refreshAdapter reads listIndex back.
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is returned when no row is fully visible, for example a row taller
            // than the list. It is stored as 0 so the restore scrolls to the top.
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);

                    Playlist currentPlaylist = playlist;

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // Playback counts as active for this screen only while the service's playlist is the same
        // playlist as the activity's. The controls, seek drags and AudioServiceReceiver check
        // this, so playback of another list leaves this screen idle.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check whether settings can be changed
     *
     * @return true if modifying most settings is allowed
     */
    private boolean canWriteSettings() {
        // Before API level 23 (M) there is no runtime write-settings grant, so true is returned.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio321992.this);
        }

        return canWrite;
    }

    /**
     * Check whether the device can make and receive phone calls
     */
    private boolean hasPhone() {
        boolean phone = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // With no TelephonyManager the device is treated as having a phone. Otherwise
        // PHONE_TYPE_NONE means no phone, which leaves out the ringtone row entry and makes
        // setAsRingtone refuse TYPE_RINGTONE.
        if (tm == null) {
            phone = true;
        } else {
            phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phone;
    }

    /**
     * Start an indeterminate progress indicator in the ActionBar
     */
    private void showRefreshProgress() {
        // The flag is raised first and cleared only when the spinner could be attached. If the
        // menu item doesn't exist yet, onCreateOptionsMenu calls this again; the flag is also
        // saved across recreation.
        progressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            progressWhenReady = false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Refresh indicator">

    private void hideRefreshProgress() {
        // Clearing the action view restores the plain refresh icon. The flag is reset so a later
        // onCreateOptionsMenu doesn't restart the spinner.
        progressWhenReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    // </editor-fold>

    /**
     * Update the activity's state when its state changes
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop sets the field to null. With no
        // service, or another playlist playing, everything is reset to the idle look. Otherwise
        // the seek bar, time labels, title, buttons and seek listener follow the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The duration becomes the seek bar maximum, so progress values are in the same
                // units as getPosition and seekTo.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view hasn't been found yet
                    // (playTrackAt sets it to null for this) or the status is missing or still
                    // no_track. A title already set by a broadcast is therefore not overwritten.
                    if (titleTextView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String elapsedText;
                    int position = audioService.getPosition();

                    // A position or duration of -1 means unknown and shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);

                        elapsedText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        elapsedText = "0:00";
                    }

                    setElapsedTimeText(elapsedText);

                    int duration = audioService.getDuration();
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    // Starts the per-second update chain, which ends by itself once the service
                    // stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(blinkRunnable, 1000); // update seekBar if playing
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The active check is repeated at drag time because
                        // the service may have moved to another playlist since the listener was
                        // set; the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }

                            setElapsedTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Playlist saver">

    private void savePlaylist() {
        // Sends the current playlist to the manager service through the static setCurrentPlaylist
        // before starting the SAVE action. The PLAYLIST_SAVED reply changes nothing in
        // PlaylistManagerReceiver apart from its final pending-lookup check.
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.action.SAVE", null, Audio321992.this, Audio321992_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321992_playlist.json");

        Audio321992_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // </editor-fold>

    private void stopBlink() {
        // Requires the elapsed label to have been found. The label is forced visible so a stop
        // during the hidden half of a blink doesn't leave it hidden.
        if (blinkHelper != null && elapsedTextView != null) {
            blinkHelper.stop();
            elapsedTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hand a newly loaded playlist to the playback service, keeping the service's current track selected
     *
     * @param newPlaylist the loaded playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // PlaylistManagerReceiver assigns the playlist field before calling this, so the
        // comparison with playlist below compares the service's list with the new one. A service
        // holding some other playlist is left untouched. Otherwise the new list gets the service's
        // current track selected and its playback state, then replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // Not the same playlist at all, so the service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is reused when it still points at the current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by URI. Example: index -1 and a current item whose URI is at position 6 of
                    // the new list selects 6; no match leaves -1, and no index is set.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's state is copied so rows and controls show the right playing or
                // paused state for the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Group ids name the action, and the item id carries the playlist index, which
        // onContextItemSelected reads back with getItemId. The groups are 6 for track info, 1
        // ringtone, 2 notification sound, 3 alarm sound and 4 share.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio321992_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean ret = parentChecker.isReachable(this, "material");

        return ret;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code isn't
        // used; canWriteSettings is checked directly. When access is granted, the stored request
        // resumes through requestRingtonePermission, which may still prompt for storage; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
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
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the activity playlist to the service and plays its current index (0 without a
        // playlist) with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                // Give the service the current playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Send command to service to play the selected item
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.prev) {
            // When this screen's playlist isn't the one playing, previous and next only move the
            // playlist's own cursor and redraw the list. The selection therefore changes without
            // starting playback.
            if (isPlaybackActive()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toolbar indicators toggle shuffle and cycle repeat from OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, confirming each change with a toast.
            Playlist.ShuffleMode playMode = getShuffleMode();

            if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the menu was built, and -1 goes to the base
        // class. Every break in the switch reaches the final return true, so an entry counts as
        // handled even when a disabled flag or a missing service stopped it. Only -1 and unknown
        // groups reach super.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // The item is stored and progress dialog 3 is shown; onPrepareDialog for
                        // that dialog starts the actual lookup.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }

                return true;

            case 1:
                // With write-settings access, the storage permission flow runs directly. Without
                // it, the write-settings screen comes first and onActivityResult resumes from
                // there.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }

                    return true;
                }

                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }

                    return true;
                }

                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }

                    return true;
                }

                break;

            case 4:
                Intent intent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);

                        if (shareItem != null) {
                            // The share text describes the chosen row, not the playing track, and
                            // is offered through ACTION_SEND as plain text.
                            String shareText = describeItem(shareItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);

                        return true;
                    }
                }

                break;

            // Group 11 plays a track from the local cache. The play intent carries the index, the
            // player type, the playlist id, the manager's action prefix, an optional title, and a
            // PendingIntent that reloads the saved playlist. It is wrapped in a PendingIntent for
            // AudioCacheService, which fires it once the track is downloaded. Live streams and
            // uncacheable items fall through to break.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Start service to play an audio track from the local cache
                        int autoplayRequestCode = IdGenerator.nextId();
                        Playlist playlist1 = playlist;
                        String autoplayPlaylistTitle = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev341420.app419979.audio.action.PLAY", null, Audio321992.this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);

                        if (playlist1 != null) {
                            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_ID", playlist1.id);
                        }

                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX", Audio321992_PlaylistManager.getActionPrefix());

                        if (autoplayPlaylistTitle != null && !autoplayPlaylistTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TITLE", autoplayPlaylistTitle);
                        }

                        Intent load_intent = Audio321992_PlaylistManager.createLoadIntent(this, "Audio321992_playlist.json");

                        // Fresh request codes from IdGenerator.nextId() keep these PendingIntents
                        // from matching earlier ones. With flags 0, a match with the same request
                        // code and an equal intent would return the existing PendingIntent instead
                        // of a new one.
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), load_intent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // When the cache service is bound, download is called directly;
                            // otherwise the service is started with the same data as intent
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Start the cache service, which starts playback once the track is cached
                                Intent serviceStartIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceStartIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                                serviceStartIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", true);
                                serviceStartIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceStartIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        } else {
                            Toast.makeText(Audio321992.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }
                    }
                }

                break;

            // Group 12 queues the track for download without playing it, calling the bound service
            // directly or sending a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queue the item for caching
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // Download the item
                            Intent intent1 = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                            intent1.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                            startService(intent1);
                        }

                        return true;
                    }
                }

                break;

            // Group 13 cancels a running download, which needs the bound cache service; without it
            // nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        // Stop downloading the item
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }

                break;

            case 14:
            case 15:
                // Play the item now
                playTrackAt(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Groups 16 and 17 act only on the row that is the current track of the playlist the
            // service is playing. For any other row the entry is consumed without effect.
            case 16:
                // Pause or resume the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);

                    return true;
                }

                return true;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }

                return true;

            // Group 18 restarts the current track from 0 and resets its download progress. For
            // another row, progress is reset only when the cache service is bound. The list is
            // redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateRecycler = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(itemIndex), 0);
                        }

                        updateRecycler = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(itemIndex), 0);

                        updateRecycler = true;
                    }

                    if (updateRecycler) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;

            // Group 19 deletes the cached file for the row's URI, calling the service directly or
            // sending a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent2 = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                            startService(intent2);
                        }

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio321992_activity_title);

        // Insert include layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout must be inflated into the stub before the play, pause, previous,
        // next, shuffle and repeat buttons can be found below. NO_ID keeps the inflated root's own
        // id instead of replacing it.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // This line inflates the layout in place of the ViewStub, and returns it
            View inflated = viewStub.inflate();

            if (inflated == null) {
                // There was a problem inflating the controls, so hide the ViewStub
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so
        // list updates need no relayout of the parent.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per creation; share text falls back to this app name through
        // AppNames.getName.
        if (appNameResId == -1) {
            appNameResId = AppNames.getNameResId(this);
        }

        // <editor-fold defaultstate="collapsed" desc="Restore saved state">

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys. A saved pendingTrackItem
        // means a lookup was in progress, which is recorded in gettingTrackInfo for the age-limit
        // decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is shown at once, so the title row isn't blank before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Load the playlist">

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack -1 means no auto-play. Any other value makes refreshAdapter or
            // onServiceConnected play that index once both a playlist and a service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoRefresh = false;

        // While the manager is still busy, no new request is sent; the list then comes from that
        // operation's broadcast. A fresh launch computes the expandable flag, while a recreated
        // activity keeps the restored one. The spinner is shown only for an expand.
        if (Audio321992_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or expand is already in progress
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio321992_track_types, R.array.Audio321992_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio321992_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio321992_track_types, R.array.Audio321992_track_files);

            // Expandable lists are loaded from the saved file if it is no older than one day (1000
            // * 60 * 60 * 24 ms), and expanded otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                long ageLimit = 1000L * 60 * 60 * 24;

                if (showingTrackInfo || gettingTrackInfo) {
                    // Load items regardless of age while track info is shown or requested
                    ageLimit = 0;
                }

                // Load the playlist and expand it if necessary
                requestPlaylistLoad(ageLimit);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and the stored modes, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio321992.this);
                builder.path = "Audio321992/playlist_662281_647135_321992";
                builder = builder.withResources(Audio321992.this,
                        R.array.Audio321992_track_files, R.array.Audio321992_track_titles,
                        R.array.Audio321992_track_descriptions, R.array.Audio321992_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Refresh to show the new playlist
                refreshAdapter();
            }
        }

        // </editor-fold>

        // Assume volume keys control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get and display an ad
        AdLoader.loadAd(Audio321992.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation for later
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets applyColorTheme take the accent from the toolbar theme until
        // onToolbarSwatchReady provides a colour.
        int color = -1;

        applyColorTheme(color);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 3 is the indeterminate progress shown while track info is fetched. Cancelling
            // it drops the pending item and cancels a running task, and removeDialog discards the
            // managed instance when a task existed.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackItem = null;
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            // Dialog 2 shows the track info. Its view is kept in trackInfoView for onPrepareDialog
            // and onSaveInstanceState. OK or cancel clears showingTrackInfo, so recreation doesn't
            // reopen it.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;

                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned or removed. The refresh item is kept only while
        // needRefreshAction is set, and a spinner requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload is supplied by the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Get and display an ad
        AdLoader.loadAd(Audio321992.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and references are dropped. With audioService null,
        // later callbacks that check it do nothing.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            // Refresh saves the list position, then rebuilds the playlist from resources through
            // the manager; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            // When the service has a track, the share text is the service's now-playing text plus
            // the URI of a remote item. Otherwise it describes the playlist's current item, and
            // failing that a generic line names the app. Example: now-playing "Song" on a remote
            // item yields the listening_to text for "Song", a space, then the URI.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to super and its result returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // The repeat items need a playlist; without one nothing changes and the item goes to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the list position is stored before the activity can be stopped
        // or destroyed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled on each showing. Each optional section has a heading, a divider
        // line and a text view, shown together when its string is non-empty and hidden together
        // otherwise. The title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting delays the scroll until the dialog is laid out, so the saved
                            // offset is applied to measured content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for pendingTrackItem: live streams go through
            // StreamInfoTask, asset tracks through AssetInfoTask and other tracks through
            // UrlInfoTask. Each result ends in showing dialog 2. With no pending item, the
            // progress dialog is removed on the next message loop.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                boolean isLive = audioItem.type.isLiveStream();

                if (isLive) {
                    // A URI equal to lastBadUrl, or a null URI, is not fetched, and only the
                    // basic info is shown.
                    if (differsFromLastBad(audioItem.uri)) {
                        // New item or previous info bad so (re-)request its info
                        pendingTrackItem = audioItem;

                        // Stream info can arrive off the UI thread, so showTrackInfo posts its
                        // view work to handler.
                        final StreamInfoListener listener = new StreamInfoListener() {
                            public void onStreamInfo(final StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        // Start a task to request (or re-request) the stream info
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // currentTask lets the cancel listener, onDestroy and the playlist
                        // receiver see the running lookup.
                        currentTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // Old item with bad info
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    // Start a task to get the track metadata
                    final TrackInfoListener listener = new TrackInfoListener() {
                        // Title and artist come from the file, while album and year prefer the
                        // playlist item's own values. Example: an empty item album with file album
                        // "Blue" and track number 3 gives "Blue (3)"; a track number of 0 adds
                        // nothing. A null result shows only the item's title.
                        public void onTrackInfo(final TrackInfo item) {
                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        if (item == null) {
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            trackInfoTitle = item.title;

                                            if (item.artist != null && item.artist.length() > 0) {
                                                trackInfoArtist = item.artist;
                                            } else {
                                                trackInfoArtist = "";
                                            }

                                            if (audioItem.album != null && audioItem.album.length() > 0) {
                                                trackInfoAlbum = audioItem.album;
                                            } else if (item.album != null && item.album.length() > 0) {
                                                trackInfoAlbum = item.album;

                                                if (item.trackNumber > 0) {
                                                    trackInfoAlbum += " (" + item.trackNumber + ")";
                                                }
                                            } else {
                                                trackInfoAlbum = "";
                                            }

                                            if (audioItem.year != null && audioItem.year.length() > 0) {
                                                trackInfoYear = audioItem.year;
                                            } else if (item.year != null && item.year.length() > 0) {
                                                trackInfoYear = item.year;
                                            } else {
                                                trackInfoYear = "";
                                            }
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        // The asset's folder comes from the playlist. After a restart it may still
                        // be loading; the loaded playlist shows this dialog again.
                        if (playlist == null) {
                            return;
                        }

                        currentTask = new AssetInfoTask(listener);

                        AssetInfoTask assetInfoTask = (AssetInfoTask) currentTask;

                        try {
                            // The asset path joins the playlist folder and the URI with "/".
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
                            // or null folder uses the URI alone.
                            String fileItem = audioItem.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                fileItem = folder + "/" + fileItem;
                            }

                            // Get the local track metadata
                            AssetFileDescriptor fd = getAssets().openFd(fileItem);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // An unreadable asset shows the dialog with only the item's title and
                            // description, without starting a task.
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        currentTask = new UrlInfoTask(listener);

                        UrlInfoTask uriTask = (UrlInfoTask) currentTask;
                        uriTask.execute(audioItem.uri);
                    }
                }
            } else {
                // No item (task was canceled)
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the radio items are checked to match the stored modes, so the
        // menu reflects changes made through the indicators.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes are the ringtone types stored by requestRingtonePermission, and code 3
            // becomes TYPE_ALARM. pendingItemIndex carries the playlist index here.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // The pending fields are cleared whatever the outcome, including a denial and request
        // codes handed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are revisited when the activity comes back. An EXPANDED status
        // runs the expansion again, SAVED reloads the file if it is older than one day, and other
        // statuses change nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio321992_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();

                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it's old
                requestPlaylistLoad(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here match the reads in onCreate. The dialog scroll offset is taken from the
        // live view only while the dialog shows; otherwise the key is absent and onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the playback service if needed. Both flags are
        // checked so a connection still in progress is not requested twice.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent intent = new Intent("net.mivorio.dev341420.app419979.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The download cache serves the download entries of the rows' menus.
        if (!cacheBound) {
            // cacheBound becomes true only in the cache connection's onServiceConnected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter adds CATEGORY_DEFAULT. This receiver takes the playback service's state,
        // title, position, track and error broadcasts; the two below take the ringtone service's
        // and the playlist manager's results.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev341420.app419979.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle state now; onServiceConnected calls updateControls again with the
        // service's data once it connects.
        updateControls();
    }

    /**
     * Save the playlist, unbind the playback service and unregister receivers when the activity stops
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding; in that case the running operation writes the file.
        if (playlistExpandable && !Audio321992_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection hadn't completed, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Cached views are dropped so updateControls and setTrackTitle look them up again. The
        // per-second update chain also stops once seekBar is null.
        titleTextView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, so the controls bar keeps its current
        // background. The text colour becomes the accent through applyColorTheme, where -1 again
        // means the toolbar theme's colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        int color = textColor;
        applyColorTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Hook the base class calls to set the audio_main layout.
        int layoutId = R.layout.audio_main;

        setContentView(layoutId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver // <editor-fold defaultstate="collapsed" desc="BroadcastReceiver for receiving set ringtone service events">
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev341420.app419979.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // </editor-fold>

    public class PlaylistManagerReceiver extends BroadcastReceiver // <editor-fold defaultstate="collapsed" desc="BroadcastReceiver for playlist events">
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies. A loaded or expanded list replaces the
            // playlist field, takes the stored modes, and is handed to the service and shown. A
            // list that could not be loaded is expanded instead, and an expand error stops the
            // spinner.
            String action = intent.getAction();

            if ("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistChanged is computed before the field is replaced. It is true when the
                // service has no playlist or holds the same playlist as the one being replaced,
                // and then the service is switched to the new instance below.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored preferences win over the modes saved in the file.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio321992_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // Must run after playlist is assigned, because updateServicePlaylist compares
                    // the service's list with the field.
                    updateServicePlaylist(playlist);

                    // Have the adapter (the list) use the updated Playlist
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Resave the playlist
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // After a reload, the paused state is signalled again by blinking.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is built from resources; the result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list but without resaving, since expandPlaylist asks
                // the manager to save after expanding.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio321992_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    updateServicePlaylist(playlist);

                    // Have the adapter (the list) use the new (expanded) Playlist
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev341420.app419979.Audio321992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING changes anything here.
                String status = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();

                            break;

                        default:
                            break;
                    }
                }
            }

            // A track-info lookup that waited for the playlist starts now.
            if (playlist != null && pendingTrackItem != null && currentTask == null) {
                // Runs after every broadcast, including saved and error ones. A lookup that
                // onPrepareDialog skipped because there was no playlist yet, or one restored after
                // recreation, starts here once a playlist exists and no task is running.
                showDialog(3);
            }
        }
    }

    // </editor-fold>

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    // <editor-fold defaultstate="collapsed" desc="ServiceConnection for binding to a player service to control playback">
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read once here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Controls are drawn before the playlist reconciliation below, and playTrackAt may
            // refresh them again.
            updateControls();

            if (audioService != null) {
                if (isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a list gets this one without auto-play. When the service
                // already holds this playlist, the activity and adapter adopt the service's
                // instance so index and state changes are seen on both sides. A different
                // non-empty playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play requests that waited for the service are handled here. autoPlayTrack
                // takes precedence over pendingAutoRefresh, and the branch that runs clears its
                // flags.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrackAt(0);
                    pendingAutoRefresh = false;
                }
            }

            // The indicators use the stored modes now that the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    // </editor-fold>

    /**
     * Defines callbacks for cache service binding
     */
    // <editor-fold defaultstate="collapsed" desc="ServiceConnection for binding to a cache service to control caching">
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // setCurrentFile and loadIfNotFound run before the sync task starts, so the task works
            // on the cache state they set up.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio321992_cache.dat");

            // Brings the download states of the rows in step with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio321992.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }

    };

    // </editor-fold>

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> // <editor-fold defaultstate="collapsed" desc="AsyncTask that syncs UI elements with the cache">
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist, services and
         * cache state from a worker thread.
         */
        Audio321992 activity;

        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean changed = false;

            Playlist playlist1 = activity.playlist;

            // Needs both a playlist and the bound cache service; otherwise it returns false and
            // the list isn't redrawn.
            if (playlist1 != null && activity.audioCacheService != null) {
                // With caching disabled, exists stays false below. Each queued item then has its
                // cached flag cleared, and a DOWNLOADED item turns into NONE.
                boolean cacheTracks = CacheSettings.isCacheEnabled();
                boolean resumeQueuedTracks = CacheSettings.isAutoDownloadEnabled();
                boolean playingCurrent = false;

                // With the playback service, the loop also syncs the current track's cache state.
                // The else branch below only checks files.
                if (activity.audioService != null) {
                    playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, the rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean currentItemInProgress = false;

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String currentUri = audioItem.uri;
                            currentItemInProgress = audioItem.isSameAs(currentItem);

                            // Only items the cache service has queued are checked. A cached flag
                            // whose file is missing is cleared, and a DOWNLOADED item is marked
                            // cached if its file exists and reset to NONE otherwise.
                            if (activity.audioCacheService.isQueued(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);

                                if (cacheItem.cached) {
                                    // Check the cached file is still there
                                    boolean exists = false;

                                    if (cacheTracks) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(currentUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache item is downloaded
                                    boolean exists = false;

                                    if (cacheTracks) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                    }

                                    if (exists) {
                                        // Downloaded file exists so mark it cached
                                        activity.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        // Cached file was deleted so set the item state to 'none'
                                        activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED items are queued again, skipping
                                // live streams and uncacheable items. PLAYING or STREAMING on a
                                // row that is not the current track of this playlist's playback
                                // becomes STOPPED.
                                if (resumeQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Re-queue the item
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Cached item should not be playing or streaming
                                    if (!playingCurrent || !currentItemInProgress) {
                                        activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service changes
                            // nothing here.
                            if (playingCurrent) {
                                // Set the playing or paused track as playing or paused in the cache service
                                if (currentItemInProgress) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.PLAYING);
                                        }

                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.PAUSED);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    changed = false;
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String currentUri = audioItem.uri;

                            if (activity.audioCacheService.isQueued(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);

                                if (cacheItem.cached) {
                                    // Check the cached file is still there
                                    boolean exists = false;

                                    if (cacheTracks) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(currentUri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache item is downloaded
                                    boolean exists = false;

                                    if (cacheTracks) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            exists = file.exists();
                                        }
                                    }

                                    if (exists) {
                                        // Downloaded file exists so mark it cached
                                        activity.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        // Cached file was deleted so set the item state to 'none'
                                        activity.audioCacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any cache state changed, which tells onPostExecute to redraw the list.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Boolean changedObject = result;

            // Runs on the UI thread and redraws only if the task wasn't cancelled (onStop cancels
            // it) and something changed.
            if (!isCancelled() && changedObject) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // </editor-fold>

    public class AudioCacheServiceReceiver extends BroadcastReceiver // <editor-fold defaultstate="collapsed" desc="BroadcastReceiver for receiving audio cache service broadcasts">
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // </editor-fold>

    public class AudioServiceReceiver extends BroadcastReceiver // <editor-fold defaultstate="collapsed" desc="BroadcastReceiver for receiving playback service broadcasts">
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every playback broadcast is ignored while the service plays a playlist other than
            // this one.
            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, or valueOf throws. After each
                // state change the list is redrawn so the rows show the new state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed position,
                        // and stops the blink.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedTimeText("0:00");

                        break;

                    case Stopped:
                        // Stopped resets the position and clears the title unless it already reads
                        // no_track. The seek bar is looked up again if onStop, or a broadcast
                        // arriving before updateControls, left it null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing runs the full refresh, which restarts the per-second updates,
                        // and then stops the blink.
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink that marks the paused
                        // state.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action)) {
                String elapsedText;

                // Position updates are dropped while seekBar is null, for example after onStop.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    elapsedText = TimeFormatter.format(currentPosition);
                    setElapsedTimeText(elapsedText);
                }
            } else if ("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. While the service is stopped, a title line
                // showing anything other than no_track is cleared instead of taking the new text.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                setTrackTitle(titleText);
            } else if (!"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line. TRACK_CHANGED is excluded from this
                // branch and changes nothing here.
                String errorMessageText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");

                if (errorMessageText != null) {
                    setTrackTitle(errorMessageText);
                }
            }
        }

    }

    // </editor-fold>
}
