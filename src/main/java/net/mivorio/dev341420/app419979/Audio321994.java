/*
 * Runs the player screen for one playlist. onCreate builds the controls, then either has
 * Audio321994_PlaylistManager load or expand the playlist, or builds it straight from resource
 * arrays; the manager's broadcasts hand results back through its static slot. onStart binds
 * AudioService and AudioCacheService and registers local receivers, and onStop undoes all of that.
 * The player connection and AudioServiceReceiver keep the seek bar, buttons and title in step with
 * the service, but only while it plays this playlist. Row context menus start track-info,
 * ringtone, share and cache actions, and pendingRequestCode and pendingItemIndex carry permission
 * requests across the callbacks that answer them.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio player screen: shows one playlist, mirrors the audio service's playback when it plays that
 * playlist, and offers ringtone, share and cache actions per track.
 */
public class Audio321994 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches it. It differs from the codes 1 to 3 that the runtime storage
     * prompts use for ringtone, notification and alarm, so the two kinds of answer cannot be
     * confused.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 50;
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds, and
     * onPrepareDialog fills, the track-info alert under 2 and the indeterminate progress dialog
     * under 3; preparing dialog 3 is what starts a lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean blinkEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the "material"
     * name.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * The reconciliation run started on every cache-service connect. onStop cancels it and clears
     * the field, so only the latest run is referenced.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from the binder in playerConnection and set to null only in onDestroy. The bind
     * completes asynchronously after onStart, so every path that uses the service checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * The list shown in the rows. The service connection may swap in the service's own instance of
     * the same playlist, and playlistReceiver replaces it with the manager's loaded or expanded
     * copy. A reference held across those callbacks can therefore point at an older object than
     * this field.
     */
    private Playlist playlist;
    /**
     * Background color of the control bar, set by onToolbarSwatchReady only when a swatch color
     * arrives.
     */
    private int toolbarColor;
    /**
     * Created in onCreate and used by many methods without a null check, so those methods rely on
     * onCreate having run. refreshAdapter is the exception and returns early when the view is
     * missing.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate or lazily by updatePlayPauseButtons; at most one of the two is visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists and is saved
     * with the instance state. Several checks compare it with the no-track string to tell the
     * placeholder apart from a real title or an error message from the service.
     */
    private String statusText;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcasts stay inside the app's process. The manager is obtained in onCreate, before
     * onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only then
     * and removes it otherwise. It is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    private boolean refreshProgress;
    /**
     * Whether the resource arrays describe a playlist that the manager expands. It decides whether
     * onCreate loads the saved file, whether onStop saves the list and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Views cached on first lookup. onStop drops trackTitleView and seekBar, so the next refresh
     * looks them up again and may rewrite the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. startRefreshing and
     * stopRefreshing put the spinner on it and take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * applyThemeColors overwrites both on every call. The shuffle and repeat indicators use
     * accentColor for an active mode and inactiveColor otherwise, while the play controls and time
     * labels always use accentColor.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The resource ID for the application title.
     */
    int appNameResId = -1;

    /**
     * True while the track-info dialog should be on screen. It is saved with the instance state so
     * the dialog content is rebuilt after recreation, and the dialog's OK button or a cancel
     * clears it. onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched. onPrepareDialog for the progress dialog reads it
     * to start the lookup, the result paths clear it, and onSaveInstanceState stores it as a
     * Parcelable while it is set, so onCreate can tell that a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * -1 when no ringtone request is waiting. Together the two fields carry one request across the
     * rationale dialog, the system write-settings screen and the permission result, because those
     * answers arrive in separate callbacks after the menu click.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * Inflated in onCreateDialog whenever the track-info dialog is built, refilled by
     * onPrepareDialog, and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. The result paths fill these before showDialog,
     * onPrepareDialog copies them into the view, and all are saved and restored so the dialog can
     * be rebuilt after recreation. An empty or null value hides its section, except the title,
     * which falls back to a no-title string.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     * showTrackInfo, clearTrackInfoTask and the asset failure path set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose URI equals this value is not fetched again by onPrepareDialog. Volatile,
     * so a write from any thread is seen by the next read. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadUrl;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 when there is none.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to false in onCreate; refreshAdapter and playerConnection start track 0 only while it is
     * true, and each clears it once both the playlist and the service exist.
     */
    private boolean pendingReload;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBindPending is set when a bind is requested, so onStart and playTrack do not bind a
     * second time, and onStop unbinds when either flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or onStop's unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * These gate the matching row menu entries, and shareMenuEnabled the share action in the
     * options menu; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink. The blink runnable shows the time label when this is true and hides it
     * when false, then flips it.
     */
    private boolean titleBlinkVisible = false;
    private AudioCacheController cacheController;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Surface rotation currently applied to the display.
     */
    private int displayRotation = -1;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * Bound in onStart and in playTrack. It syncs the playlist with the service, applies any
     * pending autoplay, and restores the blink for a paused track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service comes out of the binder's serviceReference; the result of get() is
            // checked for null before each use below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // refreshPlayerUi runs before the playlist sync below, so it compares the service with
            // the activity's playlist as it was. The blink restart covers a track of this playlist
            // that was left paused while the screen was away.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service adopts this activity's playlist. If the service already holds
                // the same playlist, the activity adopts the service's instance instead, so both
                // share one current index and state. A service playing a different playlist is
                // left untouched.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A track requested through the launch intent wins over a pending reload. Both are
                // consumed here, so the other path in refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingReload = false;
                } else if (pendingReload) {
                    playTrack(0);
                    pendingReload = false;
                }
            }

            // The indicators are redrawn from the preferences, which hold the saved modes, not
            // from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The cache service loads its record file on connect. cacheController is dropped on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Both names are fixed strings. The sync task is started only after they are set, so
            // it reads the records they select.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio321994_cache.dat");

            // Brings the download states of the rows in step with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio321994.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick flips titleBlinkVisible, so the label alternates between shown and
                // hidden from run to run; stopTitleBlink forces it back to visible.
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates position once a second and reposts only while playing. A position of -1 means
     * unknown and shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    } else {
                        // Here progress is -1; SeekBar clamps a negative progress to 0, so the bar
                        // shows the start.
                        seekBar.setProgress(progress);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar schedules the next tick on the main thread.
                        // refreshPlayerUi posts the first tick, and a paused or stopped service
                        // ends the chain here because nothing is reposted.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String filename = "Audio";
        return filename.toLowerCase() + "_event";
    }

    /**
     * With no title, only the URI is used. Otherwise the artist, album and year present are joined
     * with commas in parentheses, and a remote item adds its URI. For example, title "Song",
     * artist "A", album "B" gives "Song (A, B)".
     */
    private String getTrackDescription(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            // With no title the result is the URI alone. If the URI is empty too, trackInfo stays
            // empty and only the listening-to text with an empty argument is returned.
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            } else {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parts are appended in the fixed order artist, album, year, each after ", "
                // except the first. For example, title "Song" with only year "1999" gives "Song
                // (1999)", and with album "B" and year "1999" gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                trackInfo = trackTitle;
                // A remote item appends its URI after a space. For example, title "Song", no tags
                // and URI "u" give "Song u"; a local item with the same fields gives just "Song".
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            }
        }
        // trackInfo is the format argument of the listening_to string, so the returned text
        // carries that string's wording around it.
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // The request is stored first, so the rationale dialog and onRequestPermissionsResult can
        // act on it later. On the granted path below it runs at once and is then cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a rationale dialog comes first and its OK
            // button requests the permission. Otherwise the prompt is requested at once with
            // requestCode, which onRequestPermissionsResult maps back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type rather than the parameter. The
                                        // dialog callback runs later, and a negative answer or a
                                        // cancel clears both pending fields.
                                        ActivityCompat.requestPermissions(
                                                Audio321994.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio321994.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set immediately. A code other than
            // 1, 2 or 3 matches no case, and then only the pending fields are cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm types. An empty result
     * array means the request was cancelled, and nothing is set. The pending fields are cleared
     * after any result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The type comes from the request code and the row from pendingItemIndex,
                    // which was stored before the prompt was shown.
                    setRingtoneForItem(pendingItemIndex, ringtoneType);
                }
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, ringtoneType);
                }
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Starts the manager service with the LOAD action for the saved JSON file and passes
        // maxAge in milliseconds. The outcome comes back to playlistReceiver as PLAYLIST_LOADED,
        // which installs the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.LOAD", null,
                this, Audio321994_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321994_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. A back
        // press or outside touch does not reach it but goes to cancelListener, so callers clear
        // their pending state in both places.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /*   Using WRITE_SETTINGS permission requires user interaction.    */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stored because the answer arrives in onActivityResult after the system settings screen
        // returns, and that method replays the request from these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects which app's write-settings page opens.
                                // The result returns under RINGTONE_PERMISSION_REQUEST_CODE.
                                intent.setData(Uri.parse("package:net.mivorio.dev341420.app419979"));
                                startActivityForResult(intent, RINGTONE_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, write-settings access comes with install, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the settings screen returns with access granted, the stored request is replayed.
        // That replay can still stop to ask for the storage permission. Without access, the
        // request is dropped.
        if (requestCode == RINGTONE_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     * Null or empty messages are ignored.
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
     * -1 means no explicit color, so the toolbar theme's text color is used. Shuffle and repeat
     * start in the inactive color until the update*Indicator methods recolor them by mode.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // If the toolbar theme does not resolve, accentColor keeps its previous value.
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resId));
            }
        } else {
            accentColor = backgroundColor;
        }
        // inactiveColor starts equal to accentColor and is replaced by the theme's secondary color
        // only when the theme resolves. Without a theme the two match, and the indicators look the
        // same whether their mode is on or off.
        inactiveColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, resId), accentColor);
        }
        // Play, pause, previous, next, the title and both time labels get accentColor; the two
        // mode indicators get inactiveColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device out.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, then telephony. Each failure shows its own toast. The actual write is done by
     * SetRingtoneService from the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type needs a phone.
                        if ((isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The service gets the item itself, the playlist folder and the type.
                            // Its RINGTONE_SET or ERROR broadcast comes back to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * May be called from a task callback, so the fields are cleared at once and all dialog work is
     * posted to the main thread. Artist, album and year stay empty (their sections hidden): a
     * file's tags reach the dialog through Audio321994TrackInfoCallback instead.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these at once means that a recreation from here on does not restart the lookup,
        // and that a cancel of the progress dialog finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastInfo = "";
                    // A null result, or the shared empty StreamInfo, means no stream metadata. In
                    // that case the title is the item's own title and there is no server section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");

                        String description = streamInfo.getStreamTitle();
                        // The stream's current title goes below the item title after a blank line.
                        // For example, item "Radio" with stream title "Song" gives "Radio", an
                        // empty line, then "Song".
                        trackInfoTitle = description.length() > 0 ? item.title + sep + sep + streamInfo.getStreamTitle() : item.title;
                        // A nonzero status counts as online; the listener and bitrate lines
                        // follow, one per line separator.
                        shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + sep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens at its top; onPrepareDialog posts a scroll to this offset
                    // once the text is laid out.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A step of the track-info results (Audio321994TrackInfoCallback and Audio321994ShowTrackDialog):
     * the lookup has ended, so its task is dropped.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /**
     * A step of the track-info results: once the fields are set, the dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * A step of the track-info results: no item waits for its track info any more, so none is
     * saved with the instance state.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * True for any non-null URI that differs from lastBadUrl. onPrepareDialog uses this to skip
     * fetching a stream whose URI matches lastBadUrl.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * False when the cache service is not bound or the name is empty, so the sync task then treats
     * the file as missing.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * The local list is reshuffled first. The service's copy is reshuffled only when it does not
     * already share that order, so both show the same sequence. The mode is saved with commit,
     * which writes synchronously, so getShuffleMode reads it back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // For SEQUENTIAL only the mode is set; no reordering call is made here.
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // The rows are redrawn because a shuffle can change their order.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolors the icon to accentColor and keeps whatever drawable is set. SEQUENTIAL
     * and any other mode put back the plain shuffle drawable in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the local playlist, the indicator and the preferences all get the new mode. The
     * preference is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * True only when a service is bound and holds the same playlist as the one shown.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The playing state is shown only while the service plays this playlist. Exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // For example, a service playing another playlist gives isPlaying true but thisPlaylist
        // false, so play stays visible and pause stays hidden.
        boolean thisPlaylist = isPlayingCurrentPlaylist();
        isPlaying = isPlaying && thisPlaylist;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String rc = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                rc = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rc = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                rc = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return rc;
    }

    /**
     * Sets the local current index and looks the track up through the adapter, so recyclerView
     * must already exist. Nothing plays without a service. startService comes before any bind so
     * the service keeps running after unbinding. Dropping trackTitleView lets the next UI refresh
     * overwrite the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // The item comes from the adapter, not from the playlist; if the adapter gives none
            // for this index, nothing is sent to the service.
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                // The service is handed this playlist before the intent is sent, so TRACK_INDEX
                // refers to these rows.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);

                startService(intent);

                trackTitleView = null;
                // The click may arrive before onStart's bind completes; serviceBindPending marks
                // that a bind is under way.
                if (!serviceBound) {
                    serviceBindPending = true;
                    // The same play intent is used for the bind. When the connection arrives,
                    // playerConnection runs refreshPlayerUi; when the service is already bound, it
                    // runs here directly.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The saved list
     * position is restored on every call.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the context, the item click listener and the context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio321994));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The index comes from savePlaybackState, which runs in onPause and before a refresh;
            // it is 0 when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on another playlist; it
            // never interrupts playback. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same playlist fails both tests: nothing
                // plays, but autoPlayTrack is still cleared below.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending reload there is nothing to start. pendingReload is cleared
                // only when both playlist and service exist, so a reload waits for the service
                // connection.
                if (!pendingReload) {
                    return;
                }
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            pendingReload = false;
        }
    }

    /**
     * The manager reads the playlist template from its static slot, so it is set before the
     * service starts. SAVE_AFTER_EXPANDING makes the expanded list land in the JSON file that
     * loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio321994_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio321994/playlist_662281_647135_321994";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The modes stored in preferences go into the template, so the expanded list starts with
        // the modes the user chose.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio321994_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321994_track_files);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321994_track_titles);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321994_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321994_track_types);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321994_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until playlistReceiver sees PLAYLIST_EXPANDED or an ERROR status of
        // ERROR_EXPANDING.
        startRefreshing();
    }

    /**
     * The playlist goes through the manager's static slot, so the activity's current instance is
     * what gets saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.action.SAVE", null,
                this, Audio321994_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321994_playlist.json");
        Audio321994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. The list position lives apart
     * from it, in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app419979.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference default is OFF, so the playlist and service fallbacks apply only when no
     * preferences object is returned. valueOf throws if the stored text is not a
     * RepeatMode name; setRepeatMode stores name() for that reason.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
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

    /**
     * Same rules as getRepeatMode. SEQUENTIAL is the default, and the stored text must be a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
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
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible; 0 is saved
     * instead so refreshAdapter scrolls to the top.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or before expandPlaylist starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before the options menu exists there is no refresh item to animate. refreshProgress defers
     * the spinner until onCreateOptionsMenu finds the item.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon. The flag is cleared even without a
     * menu, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgress = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. When the service
     * is missing or plays another playlist, every control is reset and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // make sure all displayed fields are correct
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The maximum comes from getDuration and the progress from getPosition, so both
                // share one scale.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was dropped, nothing was shown yet, or
                // the placeholder is showing. This keeps an error message set by the service
                // receiver.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means unknown; the bar and label then show the start, the same
                // way progressRunnable handles it.
                int progress = audioService.getPosition();
                String timeString;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeString = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setTimeCurrent(timeString);

                // A duration of -1 means unknown and shows as 0:00.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTimeTotal(timeString);

                // The ticker is started only while playing; progressRunnable reposts itself every
                // 1000 ms and stops when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener replaces the previous one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The service is moved only when it plays this playlist,
                    // but the time label follows the drag either way.
                    if (fromUser) {
                        // user tapped/swiped in seek bar
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // ignore
                }
            });
            // The buttons follow the service's playing flag, and updatePlayPauseButtons checks the
            // playlist again.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Both time labels are looked up once and cached; onStop does not drop them.
     */
    private void setTimeCurrent(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTimeTotal(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * statusText is updated even when the view is missing; several placeholder checks read it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up, because the label has to be made
     * visible again when the blink stops.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the audio service without losing the service's place in
        // it. If the service holds some other playlist (one that neither equals the shown one nor
        // is the same playlist as the new one), the method returns and the service is left alone.
        // With no playlist in the service, the new one is installed as is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, if service index 3 holds track X while getCurrentItem returns
                    // Y, Y is searched in newPlaylist, first with indexOf and then by its URI.
                    int activeIndex = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the track the
                    // service reports as current. On -1 or a mismatch, the current track is looked
                    // up in the new list, first as an item and then by URI. If that still gives no
                    // valid index, the new list keeps its own index.
                    if (activeIndex == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            activeIndex = newPlaylist.indexOf(currentTrack);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // Copied whenever the service has a playlist, so the rows show the real playing or
                // paused state after a reload.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service held no playlist, the shown one, or the same playlist as
            // newPlaylist; in each case it is replaced by newPlaylist with startPosition 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids here match the cases in onContextItemSelected, and each item id carries the
        // row index. The ringtone entry is offered only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only for a non-null item, and the header falls back to a
                // generic title otherwise. The other entries depend only on the enable flags and,
                // for the ringtone, on telephony.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio321994_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist. Previous and next drive the
     * service only when it plays this playlist; otherwise they move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, which switches the service
                // away from any other playlist, and starts at the local current index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // With no service on this playlist, previous and next only move the local current
                // index and redraw the rows; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the mode from preferences rather than from the playlist, so it
            // works before a playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist row index; -1 is passed to the superclass. Groups 11 to 19 are
     * handled here too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Stored before showDialog because onPrepareDialog for dialog 3 reads
                        // pendingItem to start the lookup.
                        pendingItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. Without it the settings screen
                    // opens, and onActivityResult replays this request, which then checks the
                    // storage permission. Notification and alarm below follow the same two steps.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: { // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String msg = getTrackDescription(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameResId));
                            }

                            // setup intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded; other rows
                    // are ignored without a message.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Two separate request codes keep the play and load PendingIntents from
                        // replacing each other, since Android matches PendingIntents with equal
                        // intents and request codes.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("net.mivorio.dev341420.app419979.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            // The play intent carries what the service needs to find this playlist
                            // again: its id, the manager's action prefix and a PendingIntent that
                            // reloads the saved JSON file.
                            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio321994_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio321994_PlaylistManager.createLoadIntent(this, "Audio321994_playlist.json");
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        // Without a PendingIntent the download could not start playback when it
                        // finishes, so nothing is downloaded.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service),
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a start intent.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable()
                            && !track.type.isLiveStream()) {
                        // The same choice as above between a bound service and a start intent, but
                        // with AUTOPLAY false and no PendingIntent.
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14: // play
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only on the row that is current in the playlist the service
                // plays.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // startPosition and autoplay are reset before the intent, the same as in the
                    // stop and clear-cache cases.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // clear cache
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the playing track the service also seeks back to 0 before the download
                    // progress is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cache file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            // A bound service deletes the cached file directly; otherwise a DELETE
                            // start intent carries the URI.
                            cacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its guard skipped the action.
        return true;
    }

    /**
     * Builds the player controls and the list, restores the track-info dialog state, then chooses
     * how to get the playlist. When the manager is idle, an expandable playlist is loaded from its
     * saved file; otherwise the playlist is built straight from the resource arrays. When the
     * manager is busy, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager has to exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio321994_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets adapter updates skip re-measuring the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            // Resolved once; the share actions fall back to the app name from this id.
            appNameResId = AppNames.getNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key names must stay in step with onSaveInstanceState, or the restored values
            // read as null.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A lookup that was still running also counts as a dialog restore for the playlist
                // load below.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title shows at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags come back from the bundle. When the manager is idle, the branch below
            // overwrites playlistIsExpandable and may set needRefreshAction.
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request; refreshAdapter or the service connection consumes any
            // other value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingReload = false;
        if (!Audio321994_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio321994_track_types,
                    R.array.Audio321994_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist younger than 86,400,000 ms (24 hours) is used. A max age of 0
                // is passed when the track-info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the rows fill at once without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio321994/playlist_662281_647135_321994";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio321994_track_files,
                        R.array.Audio321994_track_titles,
                        R.array.Audio321994_track_descriptions,
                        R.array.Audio321994_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After a restore the saved flags are kept; only a fresh start asks the resources
            // whether the playlist expands.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio321994_track_types,
                        R.array.Audio321994_track_files);
            }
            if (Audio321994_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady later applies the real
        // colors.
        applyThemeColors(-1);
    }

    /**
     * Either way the track-info dialog closes, showingTrackInfo is cleared so it is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because showDialog reuses the created dialog until
                // removeDialog, and onPrepareDialog refills this same view each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the running info task and drops the pending
            // item.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Without a running task the cancel leaves pendingItem and the dialog as
                        // they are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // When sharing is on, the share item is pinned to the action bar with its icon;
            // otherwise it is removed.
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
        // The refresh action exists only for expandable playlists. A spinner requested earlier
        // starts once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads into the same content layout that onCreate uses.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task keeps its callback from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean noop = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(this, getString(R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                noop = false;
                break;

            case R.id.refresh: {
                // save current playback state
                savePlaybackState();
                // The playback state is saved first, so refreshAdapter can scroll back to the
                // saved row when the expanded list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                noop = false;
            }
            break;

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one noop stays true and the item
                // goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    noop = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    noop = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    noop = false;
                }
                break;

            // Prefers the service's now-playing text and skips the no-track placeholder. A remote
            // track adds its URI. With nothing to say, the message falls back to the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, s);
                    }
                    // For example, now-playing text "Song" on a remote track with URI "u" gives
                    // the listening-to text for "Song", a space, then "u".
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // getTrackDescription, tags in parentheses included.
                    msg = getTrackDescription(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppNames.getName(this, appNameResId));
                }

                // setup intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                noop = false;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop counts as handled even when no service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                noop = false;
                break;

            default:
                break;
        }
        // The shuffle items leave noop true, so they are also passed to the superclass.
        return noop ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is written on every pause, so refreshAdapter can scroll back to it
        // after recreation.
        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Checks the submenu entries from the saved preferences, so the menu matches what
     * getShuffleMode and getRepeatMode return.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int groupId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    groupId = R.id.shuffle_mode_off;
                } else {
                    groupId = R.id.shuffle_mode_on;
                }
                MenuItem selItem = sub.findItem(groupId);
                if (selItem != null) {
                    selItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int groupId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selItem = sub.findItem(groupId);
                if (selItem != null) {
                    selItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return, an expanded but unsaved list is expanded again, while a saved one is reloaded
     * within the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here, and a playlist built from resources stays
        // as it is. Statuses other than EXPANDED and SAVED cause no reload.
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio321994_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Runs on each showDialog, so the track-info view is refilled every time. Empty fields hide
     * their heading, line and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while showingTrackInfo is false, so the view keeps whatever it
                // showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // Only the title has a fallback text; every empty section below is hidden
                        // together with its heading and line.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling earlier would be clamped to the old height.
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingItem. Live streams go to StreamInfoTask, except a URI
            // equal to lastBadUrl, which shows empty info at once. Assets are read from a file
            // descriptor, and other items by URL.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamInfoListener callback = new Audio321994StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            // The task is stored before execute, so a cancel of the progress
                            // dialog can reach it.
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else if (handler != null) {
                            handler.post(new Audio321994ShowTrackDialog(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new Audio321994TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the path cannot be opened; the
                                // catch then clears the lookup state and posts the error toast.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio321994TrackInfoErrorToast(this));
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // post message saying there was a problem
                    if (handler != null) {
                        handler.post(new Audio321994TrackInfoErrorToast(this));
                    }
                }
                break;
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

    /**
     * The scroll offset is read only while the track-info dialog is open; otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Saved only while a lookup runs; onCreate treats a saved item as a dialog restore.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // statusText is saved so onCreate can show the last title before the service connects.
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBindPending prevents a second bind while one is in flight. Each receiver is
     * registered only if absent and is unregistered in onStop, so registrations never stack.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind uses a START action intent. BIND_AUTO_CREATE creates the service if needed,
            // and the result arrives in playerConnection.
            Intent intent = new Intent("net.mivorio.dev341420.app419979.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache serves the download entries of the rows' menus.
        if (!cacheBound) {
            // The cache bind has no pending flag; cacheBound turns true only when the connection
            // arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // All five manager broadcasts go to one receiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are reset from whatever is known now; playerConnection refreshes them again
        // once the bind completes.
        refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The
     * pending-bind flag is cleared only together with an actual unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist only if expandable
        if (playlistIsExpandable) {
            if (!Audio321994_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service it reads is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindPending) {
            // Unbinding happens only when a bind was requested, because unbindService throws
            // IllegalArgumentException for a connection that is not bound.
            unbindService(playerConnection);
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes the next refreshPlayerUi look them up again and lets it
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * -1 means no background swatch, so the control bar keeps its color; the text color goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views that onCreate finds by id; the recycler is used there
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev341420.app419979.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's broadcasts for this playlist and is the only place where a loaded or
     * expanded playlist replaces the field. Loaded and expanded results run the same install
     * steps, NOT_LOADED starts an expansion, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaylist is taken before the playlist field is replaced, so it describes the
                // playlist that was shown until now. It stays false when no service is bound,
                // which keeps the audioService call below from running on null.
                boolean isPlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    isPlaylist = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes through the manager's static slot rather than the
                // intent. Repeat and shuffle modes from preferences override whatever the loaded
                // copy holds.
                Playlist loadedPlaylist = Audio321994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // make sure the list is up to date
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once, so the saved file carries the modes
                    // just applied.
                    savePlaylist();
                    // For example, a bound service with no playlist gives isPlaylist true, so it
                    // is handed the newly loaded list here after syncServicePlaylist.
                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this playlist restarts the blink, as playerConnection does
                    // on connect.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays. That
                // build ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved again and the
                // player controls are not refreshed.
                boolean isPlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    isPlaylist = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio321994_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // make sure the panel is up to date
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops even when the manager had no playlist to hand over.
                stopRefreshing();
            } else if (!"net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev341420.app419979.Audio321994.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING changes the UI, by stopping the
                // spinner. valueOf throws if the extra is not a PlaylistStatus name.
                String status = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Receives updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the shown one are ignored, so the controls
            // never show another list's progress or state.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. Enum.valueOf throws on null or
                // on any other string.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing already shows the pause button and puts the position
                            // display back at the start.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        // Looked up again because onStop drops the seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks a real title but leaves the no-track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole player, which also starts the progress
                        // ticker.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused starts the blink; the ticker ends on its own because progressRunnable
                    // reposts only while playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // refresh all item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, that is, before
                // refreshPlayerUi has looked it up.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track placeholder. While the service is
                // stopped, a real title is blanked instead, matching what the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with what
     * the audio service is playing. The activity field must be set before execute, because
     * doInBackground reads the activity's playlist and services off the main thread. The result
     * tells onPostExecute whether any record changed and the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute and read for the whole run.
         */
        Audio321994 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with an empty
                    // item. The checks below also require isPlaylist, so no track is treated as
                    // current.
                    AudioItem currentTrack = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for every row, so onStop's cancel ends the loop
                    // between rows.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean current = track.isSameAs(currentTrack);
                            if (activity.cacheService.isQueued(url)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(url);
                                if (cacheInfo.cached) {
                                    // A cached flag survives only while caching is enabled and its
                                    // file still exists.
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheInfo.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changes = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheInfo.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                // cacheInfo was fetched before the updates above, so the state
                                // tested here is the one the row started with.
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // With auto-download on, queued entries are queued again with the
                                // cache service. Live streams and non-downloadable items are
                                // skipped.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !current)) {
                                    // For example, row 2 still STREAMING while the service plays
                                    // row 5 becomes STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves the
                            // record untouched.
                            if (isPlaylist && current) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A service that is neither playing nor paused skips to
                                        // the next row, which leaves the current record as the
                                        // checks above set it.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // check to see previously downloaded files still exist
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isQueued(url)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(url);
                                // Without a bound audio service only the file checks run, and play
                                // states are left alone.
                                if (cacheInfo.cached) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheInfo.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any cached or DOWNLOADED record that gets here counts as a
                                // change, even when setItemFlag set the flag to true.
                                changes = true;
                            }
                        }
                    }
                }
            }

            // The result reaches onPostExecute on the main thread.
            return new Boolean(changes);
        }

        @Override
        protected void onPostExecute(Boolean changesFound) {
            // A cancelled run never refreshes the list, even if it found changes.
            if (!isCancelled() && changesFound && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
