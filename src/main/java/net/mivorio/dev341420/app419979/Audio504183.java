/*
 * Runs a playlist screen: it obtains a Playlist, either built from resource arrays or loaded and
 * expanded by Audio504183_PlaylistManager, shows it through PlaylistAdapter, and plays it by
 * sending intents to a bound AudioService while a bound AudioCacheService handles downloads.
 * onStart binds both services and registers three local broadcast receivers; onStop saves a
 * managed playlist, cancels, unbinds and unregisters. The screen's playlist and the service's are
 * reconciled with isSamePlaylist when the service connects, when the manager reports a playlist,
 * and on each play. Shuffle and repeat modes persist in preferences, and track-info lookups run as
 * background tasks behind managed dialogs 2 and 3.
 */
package net.mivorio.dev341420.app419979;

import android.app.AlarmManager;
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
 * The activity is its own click, row-click and row context-menu listener. refreshList passes this
 * for both PlaylistAdapter listeners, and onCreate attaches it to each transport and mode button,
 * so one onClick dispatches on the view id.
 */
public class Audio504183 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen tagged
     * material can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set when a refresh spinner is wanted before the options menu has created refreshItem;
     * onCreateOptionsMenu then shows the spinner, and showRefreshItem clears the flag. It is saved
     * and restored, so the spinner request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for playlists that
     * Playlist.isExpandable reports as expandable; otherwise onCreateOptionsMenu removes the item
     * and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be open. Its OK button and cancel clear
     * it; onSaveInstanceState stores it with the info texts so onPrepareDialog can refill the
     * dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist goes through Audio504183_PlaylistManager (load, expand, save) instead
     * of being built directly from resource arrays. onRestart and onStop act only when it is set.
     */
    private boolean expandable;
    /**
     * The screen's own playlist. It may be a different object from the service's; isSamePlaylist
     * decides when the two describe the same list, and several paths adopt one from the other.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onServiceConnected
     * and refreshList consume and clear it, and autoPlayTrack wins when both are set.
     */
    private boolean playFirstTrack;
    private MenuItem refreshItem;
    private boolean retaining;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheController cacheController;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppNames; the share actions use it to name the app
     * when there is no track text.
     */
    int appNameResId = -1;
    /**
     * Action of a ringtone, notification or alarm request waiting for a permission, 1 to 3, or -1
     * when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending action applies to, or -1; always set and reset together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    private int toolbarColor;
    /**
     * Replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the visible
     * toast instead of stacking another one.
     */
    private Toast toast = null;
    private Audio504183.PlaylistCacheTask playlistCacheTask;
    /**
     * Colour for transport buttons and texts; keeps this initial value when applyThemeColors gets
     * no colour and no toolbar theme resolves.
     */
    private int accentColor = -536870913;
    /**
     * Colour of the shuffle and repeat icons in their off state; applyThemeColors derives it from
     * accentColor and the toolbar theme.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound holds from onServiceConnected until onStop or a disconnect; serviceBinding
     * holds from bindService until onStop, so onStart does not bind a second time while a bind is
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only by onServiceConnected and cleared in onDestroy. Uses check it for null, directly or
     * through isPlayingCurrent, because user actions can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Bound cache service, set by cacheConnection. While it is null, the download, queue and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; flipped on each tick of blinkHelper.
     */
    private boolean blinkOn = false;
    /**
     * Created on the constructor's thread, the main thread for an activity, so runnables posted to
     * it run where views and managed dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, restored into the title
     * view in onCreate, and compared with the no_track string to tell the placeholder from a real
     * title.
     */
    private String statusText;
    /**
     * Position requested by the launching intent's AutoPlayTrack extra, or -1. It is played once,
     * by whichever of onServiceConnected or refreshList first finds both playlist and service, and
     * then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Texts and scroll offset of the track-info dialog. showTrackInfo or the file lookup fill
     * them, onPrepareDialog copies them into the view and hides each section whose text is null or
     * empty, and onSaveInstanceState carries them over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null with currentTask null means the lookup is still
     * to start, which the playlist receiver uses to reopen dialog 3 once a playlist exists.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, or null. Clearing it on cancel or in onDestroy makes the file-lookup
     * listener drop a late result.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared against in differsFromLastBad. A live stream whose URL equals it is shown
     * without querying stream info.
     */
    volatile String lastBadUrl;
    /**
     * Content view of dialog 2, inflated by onCreateDialog; null until that dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * Connection to AudioService. On connect it reconciles the two playlists, replays a pending
     * auto-play request and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes out of the binder's serviceReference; the checks below
            // allow for it being null.
            ServiceBinder binder = (ServiceBinder)service;
            Audio504183.this.audioService = (AudioService)binder.serviceReference.get();
            Audio504183.this.serviceBound = true;
            // Controls are refreshed first, from whatever playlist the service holds, before the
            // two playlists are compared.
            Audio504183.this.updateControls();
            if(Audio504183.this.audioService != null) {
                // Reattaching to a service paused on this list restarts the blinking time label.
                if(Audio504183.this.isPlayingCurrent()) {
                    AudioService.PlaybackState state = Audio504183.this.audioService.getState();
                    if(state == AudioService.PlaybackState.Paused && Audio504183.this.blinkHelper != null) {
                        Audio504183.this.blinkHelper.start();
                    }
                }
            }

            if(Audio504183.this.playlist != null && Audio504183.this.audioService != null) {
                // Three outcomes: a non-empty service playlist that is the same list replaces the
                // screen's, so rows show the service's current index and state; a missing or empty
                // one receives the screen's list; a different non-empty one is left alone and the
                // screen keeps its own.
                Playlist playlist = Audio504183.this.audioService.getPlaylist();
                if(playlist != null && playlist.size() != 0) {
                    if(Audio504183.this.playlist.isSamePlaylist(playlist)) {
                        Audio504183.this.playlist = playlist;
                        // Resets the service's start offset and turns auto-play off, as playTrack
                        // does before each play.
                        Audio504183.this.audioService.startPosition = 0;
                        Audio504183.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio504183.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio504183.this.audioService.setPlaylist(Audio504183.this.playlist);
                    Audio504183.this.audioService.startPosition = 0;
                    Audio504183.this.audioService.setAutoPlay(false);
                }

                // A requested track takes priority over playFirstTrack; both flags are cleared, so
                // the request plays only once even if the connection is made again.
                if(Audio504183.this.autoPlayTrack >= 0) {
                    Audio504183.this.playTrack(Audio504183.this.autoPlayTrack);
                    Audio504183.this.autoPlayTrack = -1;
                    Audio504183.this.playFirstTrack = false;
                } else if(Audio504183.this.playFirstTrack) {
                    Audio504183.this.playTrack(0);
                    Audio504183.this.playFirstTrack = false;
                }
            }

            // The mode icons follow the values stored in preferences.
            Audio504183.this.updateShuffleIcon(Audio504183.this.getShuffleMode());
            Audio504183.this.updateRepeatIcon(Audio504183.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            Audio504183.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio504183.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Audio504183.this.cacheBound = true;
            // The cache service is pointed at its data files before the reconciliation task reads
            // its entries.
            Audio504183.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio504183.this.audioCacheService.loadIfNotFound("Audio504183_cache.dat");
            // Brings the download states of the rows in step with the files and the player.
            Audio504183.this.playlistCacheTask = new PlaylistCacheTask();
            Audio504183.this.playlistCacheTask.activity = Audio504183.this;
            Audio504183.this.playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio504183.this.cacheBound = false;
            Audio504183.this.cacheController = null;
        }
    };
    private BlinkHelper blinkHelper;
    private Runnable progressRunnable;

    /**
     * Both runnables capture the activity and read its view fields only when they run, so they
     * work with views looked up after construction.
     */
    public Audio504183() {
        // Toggles the current time label while playback is paused
        this.blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if(Audio504183.this.currentTimeView != null) {
                    if(Audio504183.this.blinkOn) {
                        Audio504183.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE, so the time label keeps its space
                        // and the controls do not shift while blinking.
                        Audio504183.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // Flipping after each tick makes consecutive ticks alternate between shown and
                    // hidden.
                    Audio504183.this.blinkOn = !Audio504183.this.blinkOn;
                }

            }
        });
        // Progress loop: each run copies the service position into the seek bar and the
        // elapsed-time label, then posts itself again after 1000 ms while the service reports
        // playing. Pausing or stopping ends the loop, and updateControls starts it again. Example:
        // position 65000, in the same units as setMax(getDuration()), moves the bar to 65000 and
        // the label to TimeFormatter's text for it.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio504183.this.audioService != null) {
                    if(Audio504183.this.seekBar != null) {
                        int position = Audio504183.this.audioService.getPosition();
                        String time = "0:00";
                        // -1 means the service has no position; the label stays at 0:00 and
                        // SeekBar clamps the -1 progress to its minimum.
                        if(position != -1) {
                            Audio504183.this.seekBar.setProgress(position);
                            time = TimeFormatter.format(position);
                        } else {
                            Audio504183.this.seekBar.setProgress(position);
                        }

                        Audio504183.this.setCurrentTime(time);
                        if(Audio504183.this.audioService.isPlaying()) {
                            Audio504183.this.seekBar.postDelayed(Audio504183.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * each only when non-empty and comma-separated; remote items add their URI; an item without a
     * title uses its URI alone. Example: title Song, empty album, artist Band, year 1999 and a
     * remote URI u give Song (Band, 1999) u, which is then wrapped by the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                if(hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if(hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if(hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }

                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // Remote items get their address appended, after a space when text precedes it.
                if(item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // Without a title the URI stands in, or an empty string when that is missing too.
                nowPlayingText = item.uri;
                if(nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }
            }
        }

        // The result always goes through the listening_to format, also for a null item.
        nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * pendingRequestCode and pendingItemIndex are stored first because the permission callback
     * only receives the request code. They stay set while a dialog or the system prompt is open,
     * and every exit path resets both to -1.
     */
    private void requestStoragePermission(final int type, final int track) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = track;
        // Already granted: the sound is set at once and the pending pair is cleared; otherwise the
        // pair waits for the rationale dialog or the permission callback.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissionsToRequest = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            // When the system says a rationale should be shown, the app's own dialog explains
            // first and only its OK button issues the actual request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any other button also abandons the pending action.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored code rather than the type argument, so the
                                // callback maps it the same way as a direct request.
                                ActivityCompat.requestPermissions(Audio504183.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio504183.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio504183.this.pendingRequestCode = -1;
                                Audio504183.this.pendingItemIndex = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio504183.this.pendingRequestCode = -1;
                        Audio504183.this.pendingItemIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // The request code is the menu type, which onRequestPermissionsResult turns back
                // into a RingtoneManager type.
                ActivityCompat.requestPermissions(this, permissionsToRequest, type);
            }
        } else {
            // Type 1 is ringtone, 2 notification, 3 alarm; any other value sets nothing but still
            // clears the pending pair.
            switch(type) {
                case 1:
                    this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(track, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks Audio504183_PlaylistManager to load the saved playlist file, passing the file name and
     * an age limit as extras. onCreate passes 0 when track info must be restored and one day
     * otherwise, and onRestart passes one day. PlaylistManagerReceiver handles the manager's
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.LOAD",
                null, this, Audio504183_PlaylistManager.class);
        playlistIntent.putExtra(
                "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME",
                "Audio504183_playlist.json");
        playlistIntent.putExtra(
                "net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(playlistIntent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside touch goes to the cancel listener, so closing that way also resets the pending
     * state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the info dialog for a stream. Lookup state is cleared at once, and the dialog work is
     * posted to the handler so it runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo stream) {

        this.currentTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Discards the progress dialog outright, so the next showDialog(3) recreates
                    // it and runs a fresh lookup through onPrepareDialog.
                    Audio504183.this.removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() marks a stream without fetched info, and its listener
                    // lines are skipped.
                    if(stream != null && stream != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String metadata = stream.getStreamTitle();
                        // Stream title metadata goes under the item title after a blank line.
                        // Example: item title Radio One and stream title News give Radio One, an
                        // empty line, then News.
                        if(metadata.length() > 0) {
                            Audio504183.this.trackInfoTitle = item.title + newLine
                                    + newLine + metadata;
                        } else {
                            Audio504183.this.trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online.
                        String temp = Audio504183.this.getString(
                                stream.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        // Status, current and unique listeners, peak, maximum and bitrate become
                        // five lines joined by the platform line separator, with no separator
                        // after the last.
                        shoutcast = temp + newLine;
                        temp = Audio504183.this.getString(R.string.metadata_current_listeners,
                                stream.currentListeners, stream.uniqueListeners);
                        shoutcast = shoutcast + temp + newLine;
                        temp = Audio504183.this.getString(R.string.metadata_peak_listeners,
                                stream.peakListeners);
                        shoutcast = shoutcast + temp + newLine;
                        temp = Audio504183.this.getString(R.string.metadata_max_listeners,
                                stream.maxListeners);
                        shoutcast = shoutcast + temp + newLine;
                        temp = Audio504183.this.getString(R.string.metadata_bitrate,
                                stream.bitrate);
                        shoutcast = shoutcast + temp;
                    } else {
                        Audio504183.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio504183.this.trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year here, so those sections hide in
                    // onPrepareDialog.
                    Audio504183.this.trackInfoArtist = "";
                    Audio504183.this.trackInfoAlbum = "";
                    Audio504183.this.trackInfoYear = "";
                    Audio504183.this.trackInfoDescription = item.description;
                    Audio504183.this.trackInfoScrollY = 0;
                    Audio504183.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time and runs onPrepareDialog
                    // each time, which copies these fields into the view.
                    Audio504183.this.showDialog(2);
                    Audio504183.this.differsFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Sequential restores the plain shuffle drawable in the icon colour; shuffle keeps the current
     * drawable and tints it with the accent colour; any other mode falls back to the sequential
     * look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to both playlists and persists it. The local list is shuffled first;
     * the service's list is shuffled only when its order differs from the local one, so one object
     * held by both is not shuffled twice. Rows are redrawn, the icon updated, and PLAYLIST_MODE
     * stores the enum name that getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        boolean needShuffle = true;
        if(audioServicePlaylist != null) {
            if(this.playlist != null) {
                // When the orders already match, the service list keeps its order.
                needShuffle = !audioServicePlaylist.hasSameOrder(this.playlist);
            }

            audioServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && needShuffle) {
                audioServicePlaylist.shuffle();
            }
        }

        if(this.recyclerView.getAdapter() != null) {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Off shows the plain repeat icon in the icon colour; one track shows the repeat-one icon and
     * all tracks the plain icon, both ending in the accent colour; an unknown mode resets to the
     * off look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the mode on the service first, then on the local playlist, then the icon, and stores
     * the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Exactly one of play and pause ends up visible: pause only when isPlaying is true and the
     * service holds this playlist. Both buttons are looked up lazily, since the field may still be
     * null when this first runs.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;
        if(isPlaying && this.isPlayingCurrent()) {
            playing = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the URL is non-null and not equal to lastBadUrl.
     */
    private boolean differsFromLastBad(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(this.lastBadUrl);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * a file exists at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. When the service list
     * equals the screen's list, index recovery is skipped. Otherwise, if the service list is not
     * the same list as newPlaylist, the service keeps its own; else the current index comes from
     * the service when it still points at the service's current item, or the current item is
     * searched in newPlaylist. Example: service index 3 no longer holds current item X and
     * newPlaylist has X at 5, so newPlaylist becomes current at 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                if(!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            // Falls back to matching the URI when the item itself is not found.
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so rows show it.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached both after index recovery and when the service had no playlist.
            // startPosition is reset so the swap never resumes a stale offset.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio504183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Evaluates to the lowercase type name followed by _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request 50 is the write-settings screen opened by showPermissionRequestForWriteSettings.
     * resultCode is not used; canWriteSettings is asked again, and on success the saved action
     * continues to the storage-permission step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    /**
     * Transport buttons send commands to the service as startService intents on its action
     * strings; prev and next only move the local selection when the service is on another
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            Intent playIntent;
            Intent commandIntent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play first hands over the screen's playlist, then starts its current track,
                    // or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE",
                            0);
                    this.startService(playIntent);
                    Audio504183.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    commandIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(commandIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    commandIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(commandIntent);
                }
            } else if(viewId == R.id.prev) {
                // When the service holds this list, the command goes to it; otherwise the
                // highlighted row moves without starting playback, and with no playlist a toast
                // explains.
                if(this.isPlayingCurrent()) {
                    commandIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(commandIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingCurrent()) {
                    commandIntent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(commandIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Any mode other than sequential toggles back to sequential.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles off, one track, all tracks, then off again, each with its own toast.
                switch(this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled = true;
        // The item id is the track position, and the group id selects the action; both are set in
        // onCreateItemContextMenu. -1 marks a menu item that is not a track action.
        int trackIndex = item.getItemId();
        Intent intent;
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                // Sound actions need WRITE_SETTINGS first, then storage permission; both steps
                // record the action and row in the pending pair, and each action is skipped while
                // its enabled flag is off.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, trackIndex);
                        } else {
                            this.showPermissionRequestForWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, trackIndex);
                        } else {
                            this.showPermissionRequestForWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, trackIndex);
                        } else {
                            this.showPermissionRequestForWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's text as plain text, with the app name filling in when the
                    // text is empty. A missing playlist or item shows an error toast instead.
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if(audioItem != null) {
                                String shareText = this.getNowPlayingText(audioItem);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to,
                                            AppNames.getName(this, this.appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info: stores the item and opens dialog 3, whose onPrepareDialog starts
                    // the lookup.
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and then play: asks the cache service for a download with auto-play on
                // and hands it a PendingIntent for AudioService's play action on this row. The
                // play intent carries the playlist id, the manager's action prefix, the title when
                // present, and another PendingIntent that reloads the playlist file.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents that match by request code and intent are shared
                            // without comparing extras, so distinct codes keep each row's extras
                            // apart.
                            int playRequestCode = IdGenerator.nextId();
                            Playlist originalPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "net.mivorio.dev341420.app419979.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra(
                                    "net.mivorio.dev341420.app419979.extra.PLAYER_TYPE",
                                    0);
                            if(originalPlaylist != null) {
                                playIntent.putExtra(
                                        "net.mivorio.dev341420.app419979.extra.PLAYLIST_ID",
                                        originalPlaylist.id);
                            }

                            playIntent.putExtra(
                                    "net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio504183_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "net.mivorio.dev341420.app419979.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio504183_PlaylistManager.createLoadIntent(this,
                                    "Audio504183_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra(
                                    "net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            if(autoplayIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request travels in a DOWNLOAD intent that starts the
                                // service.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "net.mivorio.dev341420.app419979.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "net.mivorio.dev341420.app419979.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                Audio504183.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queues a download without auto-play; live streams and items that are not
                    // cacheable are skipped.
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev341420.app419979.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "net.mivorio.dev341420.app419979.extra.AUTOPLAY",
                                        false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it nothing happens.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the row.
                case 15:
                    this.playTrack(trackIndex);
                    Audio504183.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; both reset the start offset and auto-play first.
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    // Restart: for the current track the service seeks to 0 and the row's download
                    // progress is reset; for any other row only the progress is reset, and only
                    // with the cache service bound. Rows are redrawn when something was reset.
                    if(this.audioService != null && this.playlist != null) {
                        boolean positionReset = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setDownloadProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setDownloadProgress(this.playlist.getUri(trackIndex), 0);
                            positionReset = true;
                        }

                        if(positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Removes the row's cached file, directly or through a DELETE intent.
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "net.mivorio.dev341420.app419979.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev341420.app419979.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups this class does not handle go to the parent.
                    wasHandled = super.onContextItemSelected(item);
            }
        } else {
            wasHandled = super.onContextItemSelected(item);
        }
        return wasHandled;
    }

    /**
     * Builds the screen and decides where the playlist comes from. After the views and saved
     * state, an idle manager leads either to a file load for expandable playlists or to a playlist
     * built at once from resource arrays; when the manager is already loading, only the flags are
     * set and the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio504183_activity_title);
        // The controls layout is inflated into the stub; if nothing is inflated, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if(musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton)this.findViewById(R.id.play);
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which lets RecyclerView skip resizing
        // itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppNames.getNameResId(this);
        }

        boolean resumeLookup = false;
        // Keys read here match those written in onSaveInstanceState; a saved pendingItem means a
        // lookup was under way and is resumed.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                resumeLookup = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is shown before the service binds.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // A launching intent may name a track to play; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;
        if(!Audio504183_PlaylistManager.isLoading(this)) {
            this.expandable = Playlist.isExpandable(this,
                    R.array.Audio504183_track_types,
                    R.array.Audio504183_track_files);

            boolean restoreTrackInfo;
            if(this.expandable) {
                this.needRefreshAction = true;
                // An open info dialog or a pending lookup loads the saved file with age limit 0,
                // otherwise one day; the playlist receiver then restarts the lookup.
                restoreTrackInfo = this.showingTrackInfo || resumeLookup;
                this.startPlaylistLoad(restoreTrackInfo ? 0L : AlarmManager.INTERVAL_DAY);
            } else {
                // Not expandable: the playlist is built synchronously from the track arrays with
                // the stored modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio504183/playlist_662281_647135_504183";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Audio504183_track_files,
                        R.array.Audio504183_track_titles,
                        R.array.Audio504183_track_descriptions,
                        R.array.Audio504183_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // Manager already loading: a fresh start works out expandable again, while a restored
            // start keeps the saved flags. The spinner is shown while the manager is expanding.
            if(savedInstanceState == null) {
                this.expandable = Playlist.isExpandable(this, R.array.Audio504183_track_types,
                        R.array.Audio504183_track_files);
                this.needRefreshAction = this.expandable;
            }

            if(Audio504183_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad slot.
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so colours come from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real colour.
        this.applyThemeColors(-1);
    }

    /**
     * Attaches a PlaylistAdapter on the first call and later swaps its playlist, scrolls to the
     * row savePosition stored under listIndex, then plays a pending auto-play request if the
     * service is bound.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio504183);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean isPlayingCurrent;
                if(this.autoPlayTrack >= 0) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    isPlayingCurrent = this.playlist.isSamePlaylist(servicePlaylist);
                    // Plays when the service is stopped, or paused on another playlist; a service
                    // that is playing, or paused on this list, is left alone. Example: paused on
                    // another list gives isSamePlaylist false, so the requested track starts. The
                    // flags are cleared either way.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrent) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.playFirstTrack = false;
                } else if(this.playFirstTrack) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    isPlayingCurrent = this.playlist.isSamePlaylist(servicePlaylist);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrent) {
                        this.playTrack(0);
                    }

                    this.playFirstTrack = false;
                }
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog;
        switch(id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields; both ways of closing clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                newDialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio504183.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio504183.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress dialog during a track-info lookup. Cancelling it drops the lookup and
            // cancels a running task; without a task it just closes.
            case 3:
                // Indeterminate, since the lookups report no progress.
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(this.getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio504183.this.pendingItem = null;
                        if(Audio504183.this.currentTask != null) {
                            Audio504183.this.currentTask.cancel(true);
                            Audio504183.this.currentTask = null;
                            Audio504183.this.removeDialog(3);
                        }

                    }
                });
                newDialog = infoDialog;
                break;
            default:
                newDialog = super.onCreateDialog(id);
        }

        return newDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem result;
        // The share item is pinned to the toolbar with its own icon, or removed when sharing is
        // off.
        if(this.shareMenuEnabled) {
            result = menu.findItem(R.id.share);
            if(result != null) {
                result.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(result != null) {
                    result.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    result.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for managed playlists; a spinner requested before the menu
        // existed is shown now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad slot after the parent's delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup; with currentTask null, a file-lookup result arriving later is
        // dropped by its listener.
        if(this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items; whatever is left unhandled here goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode;
        boolean wasHandled;
        switch(item.getItemId()) {
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the playlist is rebuilt.
                this.savePosition();
                this.expandPlaylist();
                Audio504183.getEventName();
                this.getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    wasHandled = true;
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    wasHandled = true;
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    wasHandled = true;
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.share:
                // Share text: with a track in the service, its now-playing text plus the URI of a
                // remote item; otherwise the playlist's current item through getNowPlayingText;
                // with neither, the app name.
                String nowPlaying = "";
                if(this.audioService == null || !this.audioService.hasTrack()) {
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        nowPlaying = this.getNowPlayingText(currentItem);
                    }
                } else {
                    String serviceText = this.audioService.getNowPlayingText();
                    // The service's no_track placeholder counts as no text.
                    if(serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, serviceText);
                    }

                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if(serviceItem != null && serviceItem.isRemote()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + serviceItem.uri;
                    }
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, AppNames.getName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(shareIntent);
                wasHandled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle radio items change the mode without a toast.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                wasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                wasHandled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }

                wasHandled = true;
                break;
            default:
                wasHandled = false;
                break;
        }

        if(!wasHandled) {
            wasHandled = super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    protected void onPause() {
        // Saves scroll and playback position each time the screen loses the foreground.
        super.onPause();
        this.savePosition();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills dialog 2 from the trackInfo fields. Each section of artist, album, year,
                // stream info and description shows its heading, divider and text only when the
                // text is non-empty and hides all three otherwise; a missing title shows the
                // no-title string.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        String titleText;
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText = this.trackInfoTitle;
                        } else {
                            titleText = this.getString(R.string.track_has_no_title);
                        }

                        titleView.setText(titleText);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastView != null) {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll through.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio504183.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // No pending item: the stale progress dialog is removed by a posted runnable,
                // after showDialog has finished with it.
                if(this.pendingItem == null) {
                    if(this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio504183.this.removeDialog(3);
                            }
                        });
                    }
                } else {
                    final AudioItem item = this.pendingItem;
                    // For live streams, stream info is fetched unless the URL equals lastBadUrl;
                    // in that case the dialog opens without it.
                    if(item.type.isLiveStream()) {
                        if(this.differsFromLastBad(item.uri)) {
                            this.pendingItem = item;
                            // The stream lookup's listener clears currentTask, then either drops a
                            // null result or shows the stream info.
                            StreamInfoTask infoTask = new StreamInfoTask(
                                    new StreamInfoListener() {
                                        @Override
                                        public final void onStreamInfo(StreamInfo info) {
                                            Audio504183.this.currentTask = null;
                                            // Null: the lookup was cancelled before it ran.
                                            if(info == null) {
                                                Audio504183.this.pendingItem = null;
                                                Audio504183.this.removeDialog(3);
                                                return;
                                            }

                                            Audio504183.this.showTrackInfo(item, info);
                                        }
                                    });
                            this.currentTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        // Shared by the asset and the file lookups
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // A lookup cancelled from its progress dialog or by onDestroy
                                // has had currentTask cleared already; its result is dropped.
                                if(Audio504183.this.currentTask == null) {
                                    return;
                                }

                                Audio504183.this.currentTask = null;
                                Audio504183.this.pendingItem = null;
                                if(Audio504183.this.handler != null) {
                                    Audio504183.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio504183.this.removeDialog(3);
                                            // A file without tags (null) shows the playlist's title
                                            // alone.
                                            Audio504183.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                                    ? info.title : item.title;
                                            Audio504183.this.trackInfoAlbum = info != null ? info.album : null;
                                            Audio504183.this.trackInfoArtist = info != null ? info.artist : null;
                                            Audio504183.this.trackInfoYear = info != null ? info.year : null;
                                            Audio504183.this.trackInfoShoutcast = "";
                                            Audio504183.this.trackInfoDescription = item.description;
                                            Audio504183.this.trackInfoScrollY = 0;
                                            Audio504183.this.showingTrackInfo = true;
                                            Audio504183.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset path: the playlist folder is prefixed when present. Example:
                        // folder music and URI song.mp3 give music/song.mp3.
                        if(item.isAsset()) {
                            // The asset's folder comes from the playlist. After a restart it may
                            // still be loading; the loaded playlist shows this dialog again.
                            if(this.playlist == null) {
                                break;
                            }

                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            this.currentTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                if(this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    path = this.playlist.folder + "/" + path;
                                }

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor; the catch clears the lookup state and
                                // removes the progress dialog.
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio504183.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up by its URI.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                            this.currentTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu is shown; repeat
        // defaults to off.
        MenuItem shuffleOpt = menu.findItem(R.id.shuffle_mode);
        if(shuffleOpt != null) {
            SubMenu shuffleMenu = shuffleOpt.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int radio;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    radio = R.id.shuffle_mode_off;
                } else {
                    radio = R.id.shuffle_mode_on;
                }

                MenuItem shRadio = shuffleMenu.findItem(radio);
                if(shRadio != null) {
                    shRadio.setChecked(true);
                }
            }
        }

        MenuItem repeatOpt = menu.findItem(R.id.repeat_mode);
        if(repeatOpt != null) {
            SubMenu repeatMenu = repeatOpt.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int radioId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repRadio = repeatMenu.findItem(radioId);
                if(repRadio != null) {
                    repRadio.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes are the menu types from requestStoragePermission: 1 maps to sound type 1,
        // 2 to 2, and 3 to 4. An empty result array means the prompt was interrupted, and nothing is
        // applied.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists react: an expanded playlist is expanded again and a saved one
        // reloaded with a one-day age limit; other statuses do nothing.
        if(this.expandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio504183_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(AlarmManager.INTERVAL_DAY);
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
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a lookup is in progress, which onCreate uses to
        // resume it.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.expandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        // Binds at most once per start; BIND_AUTO_CREATE creates the service if needed.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            startIntent = new Intent(
                    "net.mivorio.dev341420.app419979.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE",
                    0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The download cache serves the download entries of the rows' menus.
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent, and onStop unregisters and nulls
        // them, so each start registers each receiver once.
        if(this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes them again once bound.
        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Managed playlists are saved on stop unless the manager is already saving.
        if(this.expandable && !Audio504183_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }

        // The reconciliation task is cancelled; its loops check isCancelled between rows.
        if(this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }

        // The connection is released once bound or requested, and both flags are reset for the
        // next onStart.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; the spinner is hidden
        // and its pending flag cleared.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryAccentColor, int primaryAccentTextColor) {
        // -1 means no swatch colour: the controls background stays unchanged and only the text
        // colour is passed on, where -1 again makes applyThemeColors use the theme.
        if(primaryAccentColor != -1) {
            this.toolbarColor = primaryAccentColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryAccentTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Resolves two colours and tints the controls. The accent is the given colour, or with -1 the
     * toolbar theme's text colour, or the previous accent when no theme resolves; the icon colour
     * is the theme's secondary colour for that accent. Transport buttons, title and times take the
     * accent, while shuffle and repeat take the icon colour, which updateShuffleIcon and
     * updateRepeatIcon replace with the accent when a mode is on.
     */
    private void applyThemeColors(int primaryAccentTextColor) {
        if(primaryAccentTextColor == -1) {
            int color;
            if((color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
                primaryAccentTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, color));
                this.accentColor = primaryAccentTextColor;
            }
        } else {
            this.accentColor = primaryAccentTextColor;
        }

        this.iconColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), this.accentColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView)this.findViewById(R.id.time_total);
        if(duration != null) {
            duration.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem song = null;

                if(this.playlist.isValidIndex(trackIndex)) {
                    song = this.playlist.getItem(trackIndex);
                }

                if(song != null) {
                    if(song.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", song);
                        intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String soundType = this.getString(nameId);
        return soundType;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id the row position; nothing is added for
        // an invalid position. Track info needs a non-null item, and the ringtone entry also needs
        // telephony.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem file = this.playlist.getItem(position);
            if(file != null) {
                menu.setHeaderTitle(file.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        Audio504183.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Stores the first completely visible row, or 0 when none is, plus the playlist's playback
     * state name and current index, in this activity's own preferences, separate from the modes
     * file of getPrefs.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds the same playlist as the screen, whether or not it is playing;
     * false while either is missing.
     */
    private boolean isPlayingCurrent() {
        boolean isPlaying = false;
        if(this.audioService != null && this.playlist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            isPlaying = this.playlist.isSamePlaylist(currentPlaylist);
        }

        return isPlaying;
    }

    /**
     * Before API 23 the permission is granted at install and Settings.System.canWrite does not
     * exist, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE rules telephony out. A missing manager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephoneMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephoneMgr != null && telephoneMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The spinner replaces the refresh item's icon. Before the menu exists refreshItem is null, so
     * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_indicator);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void hideRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds a managed playlist: the base playlist from the path and stored modes becomes the
     * manager's last playlist, and the intent passes the track resource arrays, the file name and
     * save-after-expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio504183_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio504183/playlist_662281_647135_504183";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist lastPlaylist = expander.build();
        Audio504183_PlaylistManager.setLastPlaylist(lastPlaylist);
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504183_track_files);
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504183_track_titles);
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504183_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504183_track_types);
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME",
                "Audio504183_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(playlistIntent);
        this.showRefreshItem();
    }

    /**
     * One named preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences settings = this.getSharedPreferences(
                "net.mivorio.dev341420.app419979.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    /**
     * Reads the stored enum name, default OFF; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException. The later fallbacks to the playlist, the service and
     * OFF apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the pending pair, then offers the system write-settings screen for this package; its
     * result comes back to onActivityResult as request 50. Declining or cancelling clears the
     * pair.
     */
    private void showPermissionRequestForWriteSettings(final int type, final int track) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = track;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app419979"));
                        Audio504183.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio504183.this.pendingRequestCode = -1;
                        Audio504183.this.pendingItemIndex = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio504183.this.pendingRequestCode = -1;
                Audio504183.this.pendingItemIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Brings the controls in line with the service. When it holds this playlist, the seek bar is
     * enabled and gets the duration as maximum, the position, both time labels, the title when
     * none is shown, a seek listener, and the progress loop while playing. Otherwise the controls
     * reset to the idle look and rows are redrawn. Example: duration 185000 and position 60000 put
     * the bar at 60000 of 185000.
     */
    private void updateControls() {
        String time;
        int position;
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when no title view is cached,
                    // nothing was shown yet, or the placeholder is shown, so an error message
                    // stays visible.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getPosition();
                    time = "0:00";
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        // -1 means no position yet and is shown as 0.
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(time);
                    time = "0:00";
                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        time = TimeFormatter.format(duration);
                    }

                    this.setTotalTime(time);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist; the elapsed label
                // follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio504183.this.audioService != null) {
                            if(Audio504183.this.isPlayingCurrent()) {
                                Audio504183.this.audioService.seekTo(progress);
                            }

                            Audio504183.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = this.audioService.isPlaying();
                this.updatePlayButtons(isPlaying);
            } else {
                // Idle look: disabled bar at 0, play button, zero times, the no_track title and a
                // steady time label.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist reaches the manager through a static slot; the intent names only the file to
     * write.
     */
    private void savePlaylistState() {
        Intent playlistIntent = new Intent(
                "net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.action.SAVE",
                null, this, Audio504183_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME",
                "Audio504183_playlist.json");
        Audio504183_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    /**
     * Stores the text in statusText as well, so it survives recreation and can be compared with
     * the placeholder.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * The label is forced visible because a stopped blink may leave it hidden.
     */
    private void stopBlink() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Marks the row current locally first, then hands the playlist to the service and starts the
     * play action for that index. Nothing is sent when the adapter has no item there or the
     * service is unbound. When the service is not yet bound, the play intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // The title view is looked up again on the next setTrackTitle.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Background reconciliation of download entries. For each row known to the cache service, the
     * cached flag and DOWNLOADED state are checked against the files; with the player bound, stale
     * PLAYING or STREAMING states turn to STOPPED and the current row takes the player's state.
     * The result says whether anything changed; it runs once per cache connection, and onStop
     * cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio504183 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                // Cache and auto-download settings are read once per run.
                boolean keepCaching = CacheSettings.isCacheEnabled();
                boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With the service on another playlist, isPlaying is false and the current-row
                    // branches below never apply; AudioItem.empty() only gives isSameAs a value to
                    // compare with.
                    AudioItem currentItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            boolean isOnCurrentTrack = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isQueued(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A cached flag survives only while caching is on and the file
                                // exists.
                                if(cacheItem.cached) {
                                    if(!(keepCaching && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepCaching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are handed to the download queue again when
                                // auto-download is on; live streams and rows that are not
                                // cacheable are skipped.
                                if(allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isOnCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row mirrors the player: streaming, playing or paused.
                            if(isPlaying && isOnCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the flag and DOWNLOADED checks run.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.isQueued(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(keepCaching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepCaching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for a run that changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service holds this screen's playlist.
            if(Audio504183.this.isPlayingCurrent()) {
                if("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds an enum name of AudioService.PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing: the service's title, the pause button and zero elapsed time.
                        case Preparing:
                            if(Audio504183.this.audioService != null) {
                                Audio504183.this.setTrackTitle(Audio504183.this.audioService.getNowPlayingText());
                            }

                            Audio504183.this.updatePlayButtons(true);
                            Audio504183.this.stopBlink();
                            if(Audio504183.this.seekBar != null) {
                                Audio504183.this.seekBar.setProgress(0);
                            }

                            Audio504183.this.setCurrentTime("0:00");
                            break;
                        // Stopped: bar and label reset, play button, steady label, and the title
                        // blanked unless it already shows the placeholder.
                        case Stopped:
                            if(Audio504183.this.seekBar == null) {
                                Audio504183.this.seekBar = (SeekBar)Audio504183.this.findViewById(R.id.seekbar);
                            }

                            if(Audio504183.this.seekBar != null) {
                                Audio504183.this.seekBar.setProgress(0);
                            }

                            Audio504183.this.setCurrentTime("0:00");
                            Audio504183.this.updatePlayButtons(false);
                            Audio504183.this.stopBlink();
                            if(Audio504183.this.statusText != null && !Audio504183.this.statusText.equals(Audio504183.this.getString(R.string.no_track))) {
                                Audio504183.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateControls also restarts the progress loop.
                            Audio504183.this.updateControls();
                            Audio504183.this.updatePlayButtons(true);
                            Audio504183.this.stopBlink();
                            break;
                        case Paused:
                            // Paused: play button and a blinking elapsed time.
                            Audio504183.this.updatePlayButtons(false);
                            if(Audio504183.this.blinkHelper != null) {
                                Audio504183.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = Audio504183.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int position;
                    String nowPlayingText;
                    if("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio504183.this.seekBar != null) {
                            // Moves the bar and the label to the reported position.
                            position = intent.getIntExtra("net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
                            Audio504183.this.seekBar.setProgress(position);
                            nowPlayingText = TimeFormatter.format(position);
                            Audio504183.this.setCurrentTime(nowPlayingText);
                        }
                    } else if("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        nowPlayingText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the placeholder; new text while stopped is blanked when
                        // a real title is shown, so the stopped title stays empty.
                        if(nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Audio504183.this.getString(R.string.no_track);
                        } else if(Audio504183.this.audioService != null) {
                            AudioService.PlaybackState state = Audio504183.this.audioService.getState();
                            if(state == AudioService.PlaybackState.Stopped && Audio504183.this.statusText != null && !Audio504183.this.statusText.equals(Audio504183.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }

                        Audio504183.this.setTrackTitle(nowPlayingText);
                    } else if("net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if("net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action)) {
                        // Errors appear in the title line.
                        String errorString = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");
                        if(errorString != null) {
                            Audio504183.this.setTrackTitle(errorString);
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the manager's results. Loaded and expanded playlists replace the screen's
            // list with the stored modes, sync with the service and redraw; a missing file
            // triggers expansion, and expansion errors stop the spinner.
            String action = intent.getAction();
            boolean playlistChanged;
            Playlist.RepeatMode currentRepeat;
            Playlist.ShuffleMode currentShuffle;
            Playlist pl;
            if("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no playlist or
                // holds the list this screen showed, so the new list is handed over; a service on
                // another list keeps it.
                playlistChanged = Audio504183.this.audioService != null && (Audio504183.this.audioService.getPlaylist() == null || Audio504183.this.audioService.getPlaylist().isSamePlaylist(Audio504183.this.playlist));
                currentRepeat = Audio504183.this.getRepeatMode();
                currentShuffle = Audio504183.this.getShuffleMode();
                pl = Audio504183_PlaylistManager.getLastPlaylist();
                if(pl != null) {
                    Audio504183.this.playlist = pl;
                    Audio504183.this.playlist.repeatMode = currentRepeat;
                    Audio504183.this.playlist.shuffleMode = currentShuffle;
                    Audio504183.this.syncServicePlaylist(Audio504183.this.playlist);
                    Audio504183.this.refreshList();
                    Audio504183.this.updateShuffleIcon(Audio504183.this.getShuffleMode());
                    Audio504183.this.updateRepeatIcon(Audio504183.this.getRepeatMode());
                    // The loaded list is written back through the manager.
                    Audio504183.this.savePlaylistState();
                    if(playlistChanged) {
                        Audio504183.this.audioService.setPlaylist(Audio504183.this.playlist);
                        Audio504183.this.audioService.startPosition = 0;
                    }

                    Audio504183.this.updateControls();
                    // A service paused on this list restarts the blink.
                    if(Audio504183.this.audioService != null && Audio504183.this.isPlayingCurrent()
                            && Audio504183.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio504183.this.blinkHelper != null) {
                            Audio504183.this.blinkHelper.start();
                        }
                    }
                }
            } else if("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file: the playlist is built by expansion instead.
                Audio504183.this.expandPlaylist();
            } else if("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistChanged = Audio504183.this.audioService != null && (Audio504183.this.audioService.getPlaylist() == null || Audio504183.this.audioService.getPlaylist().isSamePlaylist(Audio504183.this.playlist));
                currentRepeat = Audio504183.this.getRepeatMode();
                currentShuffle = Audio504183.this.getShuffleMode();
                pl = Audio504183_PlaylistManager.getLastPlaylist();
                if(pl != null) {
                    Audio504183.this.playlist = pl;
                    Audio504183.this.playlist.repeatMode = currentRepeat;
                    Audio504183.this.playlist.shuffleMode = currentShuffle;
                    Audio504183.this.syncServicePlaylist(Audio504183.this.playlist);
                    Audio504183.this.refreshList();
                    Audio504183.this.updateShuffleIcon(Audio504183.this.getShuffleMode());
                    Audio504183.this.updateRepeatIcon(Audio504183.this.getRepeatMode());
                    if(playlistChanged) {
                        Audio504183.this.audioService.setPlaylist(Audio504183.this.playlist);
                        Audio504183.this.audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no expanded playlist is available.
                Audio504183.this.hideRefreshItem();
            } else if("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("net.mivorio.dev341420.app419979.Audio504183.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status extra holds a PlaylistStatus name; only expansion errors change
                    // the screen.
                    PlaylistStatus reason = PlaylistStatus.valueOf(status);
                    switch(reason) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio504183.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

            // A track-info lookup that waited for the playlist starts now.
            if(Audio504183.this.playlist != null && Audio504183.this.pendingItem != null && Audio504183.this.currentTask == null) {
                Audio504183.this.showDialog(3);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }
}
