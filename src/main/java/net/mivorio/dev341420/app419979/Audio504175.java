/*
 * Shows one playlist as a scrolling list with a player bar, drives playback through the bound
 * AudioService, and manages downloads through the bound AudioCacheService. onCreate builds the
 * playlist straight from resource arrays, or asks the Audio504175_PlaylistManager service to load
 * or expand it. The manager's answer comes back as a local broadcast to PlaylistManagerReceiver,
 * which swaps in the new list and hands it to the player. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it and saves the playlist, so the
 * service fields are usable only between those two calls. Shuffle and repeat modes live in shared
 * preferences, and ringtone requests pass through a write-settings and storage-permission chain
 * before SetRingtoneService is started.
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

public class Audio504175 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs: showDialog creates them in onCreateDialog, and onPrepareDialog
     * fills them each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * The progress dialog is shown first; preparing it starts the background lookup, which later
     * replaces it with the DIALOG_TRACK_INFO_ID dialog.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO_ID = 3;

    /**
     * Each REQUEST_SET_* code is used as the runtime permission request code and stored in
     * pendingRequestCode, and it picks the RingtoneManager type in checkPermissionAndSetRingtone
     * and onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Menu group ids. The menu item id is the playlist index, so onContextItemSelected reads the
     * track from getItemId and the action from getGroupId.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The download, playback, reset and delete groups are handled in onContextItemSelected, but
     * onCreateItemContextMenu adds entries only for the track info, ringtone, notification, alarm
     * and share groups.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; passed as the maximum playlist age to
     * loadPlaylist from onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * The same file name goes with the load, save and expand intents and with createLoadIntent, so
     * all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio504175_playlist.json";
    /**
     * Asset path for the PlaylistExpander in expandPlaylist and in onCreate's resource path.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio504175/playlist_662281_647135_504175";

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background pass started once the cache service connects; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection and by onStop; onStart binds the cache service only while
     * this is false.
     */
    private boolean cacheBound;
    private AudioCacheController cacheController;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered; onStart registers one only if its
     * field is null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's own copy of the playlist. onServiceConnected may replace it with the
     * service's instance when both describe the same playlist, after which both sides share one
     * object.
     */
    private Playlist playlist;
    /**
     * The view fields are looked up lazily by their setters and cleared in onStop or playTrack, so
     * the next call finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * -1 means not looked up yet; onCreate fills it, and the share paths pass it to
     * AppNames.getName.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request kept across the permission dialog and the settings screen. -1 in
     * either field means nothing is pending, and onActivityResult acts only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    /**
     * Created on first use and then reused, so a new message replaces the text of the visible
     * toast instead of queuing another one.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // State of the track info dialog.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and restored in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; null until
     * the dialog has been created once.
     */
    private View trackInfoView;

    // Saved across configuration changes.
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cleared when it reports, when the progress dialog is cancelled, and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream uri equal to this value is not queried again; the dialog opens at once with
     * empty stream info. Restored from and saved to the instance state.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist comes from the playlist manager instead of the resource arrays; it
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and consulted by refreshList and onServiceConnected, where it makes
     * track 0 play.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;

    private AudioService audioService;
    /**
     * serviceBinding becomes true when bindService is called and stays true until onStop. Together
     * with serviceBound it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both adding and handling the matching context menu entry; shareMenuEnabled
     * decides whether the options menu keeps its share item.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh action item, kept only while needRefreshAction is true. progressRunning records
     * a refresh indicator requested before the menu existed; onCreateOptionsMenu shows it then.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;
    /**
     * Flipped by each blink step; it holds the visibility the next step applies.
     */
    private boolean titleVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from lookup callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotationValue = -1;

    private String statusText;

    /**
     * Track index from the "AutoPlayTrack" intent extra. refreshList or onServiceConnected plays
     * it once and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Background for the player bar, set in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Colors for enabled and disabled controls. They start at a fixed value, and applyToolbarTheme
     * replaces them, first from onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Runs when the player service binds. It refreshes the player bar and then reconciles
     * playlists: a non-empty service playlist that is the same playlist replaces the activity's
     * list, an empty or missing one is replaced by the activity's list, and a different playlist
     * is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a reference to the service; get() may yield null, and the null
            // checks below cover that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track on this playlist starts the time display blinking, the same as a
            // Paused state broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance lets shuffle, current index and playback
                        // state changes on either side show up in the list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index takes precedence over a pending refresh, and both
                // are cleared so neither runs again from refreshList.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending)
                {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Runs on every connection, also when the playlist is still null, so the indicators
            // match the stored modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService still points at the old service until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Runs when the download cache binds: selects the shared cache file, merges this activity's
     * own file if present, and starts a CacheSyncTask to align the rows' download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is used by every audio activity; this activity's own older
            // file, if there is one, is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio504175_cache.dat");

            // Brings the download states of the rows in step with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it needs
            // the activity set before execute.
            cacheTask.activity = Audio504175.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheController is only ever cleared here; audioCacheService keeps its last value.
            cacheController = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHelper blinkTask = new BlinkHelper(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (titleVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            }
    );

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service has no position; the time text falls back to "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio504175.this.progressUpdater, 1000L);
            }
        }
    };

    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || title.length() == 0)
            {
                String name = audioItem.uri;
                if (name != null && name.length() > 0)
                    nowPlaying = audioItem.uri;
            }
            else
            {
                String album = audioItem.album;
                String genre = audioItem.genre;
                String year = audioItem.year;
                boolean addAlbum = false;
                boolean addGenre = false;
                boolean addYear = false;
                if (album != null && album.length() > 0)
                    addAlbum = true;
                if (genre != null && genre.length() > 0)
                    addGenre = true;
                if (year != null && year.length() > 0)
                    addYear = true;

                nowPlaying = title;
                // The opening parenthesis is added only when at least one part follows, and the
                // matching check below closes it.
                if (addAlbum || addGenre || addYear)
                    nowPlaying += " (";

                if (addAlbum)
                {
                    nowPlaying += album;

                    if (addGenre)
                        nowPlaying += ", " + genre;

                    if (addYear)
                        nowPlaying += ", " + year;
                }
                else if (addGenre)
                {
                    nowPlaying += genre;
                    if (addYear)
                        nowPlaying += ", " + year;
                }
                else if (addYear)
                {
                    nowPlaying += year;
                }

                if (addAlbum || addGenre || addYear)
                    nowPlaying += ")";

                // Only the titled branch appends the uri; for an untitled item the uri is already
                // the whole text.
                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE if needed, otherwise sets the selected track as a ringtone.
     * @param requestCode the permission request code.
     * @param index the playlist index of the track.
     */
    private void checkPermissionAndSetRingtone(int requestCode, final int index)
    {
        // pendingItemIndex holds the playlist index. Both fields survive
        // the asynchronous permission dialog and the settings screen. Every path that does not go
        // on to set the sound resets them to -1.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // With the permission held, the sound is set at once in the else branch; otherwise the
        // request continues asynchronously, with or without the rationale dialog first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true after an earlier refusal without "don't ask again"; the
            // explanation dialog then asks before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The click arrives later, so the request code is read
                                        // from the field, not the parameter; a pending request
                                        // started in between would replace it.
                                        ActivityCompat.requestPermissions(Audio504175.this,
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
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The result is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist if it is no older than
     * maxAgeMillis. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.action.LOAD", null, this, Audio504175_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back press and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the track info fields for a live stream. StreamInfo.empty() counts as no info. With
     * info, the stream title follows the item title after a blank line, and the status and
     * listener counts fill the stream section. Artist, album and year are blanked so
     * onPrepareDialog hides them.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        if (info != null && info != StreamInfo.empty())
        {
            String eol = System.getProperty("line.separator");
            // Example: item title "Radio One" and stream title "Song A" give "Radio One", two line
            // separators, then "Song A"; an empty stream title leaves just "Radio One".
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + eol + eol + info.getStreamTitle() : item.title;

            // A non-zero status picks the online text; each figure goes on its own line through
            // its format string.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a stream lookup result. The task and pending item are cleared first, so
     * PlaylistManagerReceiver does not reopen the progress dialog for a lookup that has finished.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // May be called on a background thread, dispatch to the main thread.
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // removeDialog drops the cached progress dialog, so the next track
                            // info request creates a new one and runs its prepare step again.
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
                            fillStreamTrackInfo(item, info);
                            // The content ScrollView starts at the top
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);
                            differsFromLastBad(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Tints the shuffle button for the given mode: inactive color with the plain icon for
     * SEQUENTIAL, active color for SHUFFLE, and the inactive look for any other value.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, refreshes the rows
     * and the button, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when there is no activity list or
            // hasSameOrder reports an order different from it; this keeps a shared object from
            // being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value right away,
                // for example in onPrepareOptionsMenu.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon in the inactive color, ONE_TRACK the
     * single-track icon in the active color, ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, redraws the indicator, stores the
     * mode under REPEAT_MODE for getRepeatMode and shows the message if one is given. The menu
     * entries pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Play and pause share a slot, so exactly one of the two buttons is visible. Pause shows only
     * when the service plays and holds this playlist; a different playlist playing still shows
     * play here.
     */
    private void showPlayingControls(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean differsFromLastBad(String url)
    {
        // True for any non-null uri other than lastBadUrl. With lastBadUrl null, every non-null
        // uri counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to allow system settings changes, which ringtones need from Android 6.0 on.
     * The positive button opens the system screen for this package; its result reaches
     * onActivityResult as REQUEST_WRITE_SETTINGS, which resumes the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev341420.app419979"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Ignores null or empty messages, so callers can pass an optional message straight through.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * service holds a playlist that differs from the activity's list and is not the same playlist
     * as the new one, the method returns without handing anything over. Otherwise the service's
     * current item is looked up in the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the track the service is currently on.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when it still points at the item the
                    // service is on. Example: index 3 with a different item at 3 falls back to
                    // searching the new list for the current item, first by item and then by uri;
                    // a match at 5 makes 5 the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index not found, still -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state keeps the list's playing or paused marks in step with the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Picks the control colors. -1 means the toolbar theme attribute is resolved for its text
     * color; if the attribute is missing, activeColor keeps its earlier value. The inactive color
     * is derived from the active one through the same theme, or equals it when there is no theme.
     */
    private void applyToolbarTheme(int theme)
    {
        if (theme == -1)
        {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, styleId));
                activeColor = theme;
            }
        }
        else
            activeColor = theme;

        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, styleId), activeColor);

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The mode indicators start in the inactive color; updateModeIndicators later repaints the
        // active one.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony. Each failure
     * shows a toast and stops there. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type)
	{
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
						).show();
						return;
					}

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
	}

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Makes the index current, hands the whole playlist to the service and starts its play action
     * with the index. The adapter lookup doubles as a validity check: without an item or a service
     * nothing is started, though the current index has already moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes refreshPlayerUi take the new now-playing text instead
            // of keeping the old title.
            trackTitleView = null;

            // Binding with the same play intent lets onServiceConnected refresh the bar once the
            // service is reachable.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only the three sound types are
     * valid; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText mirrors the shown title so it survives recreation through onSaveInstanceState and
     * can be compared with the "no track" text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A playlist carrying the asset path, modes and owner class is placed in the
     * manager before the service starts, and the result arrives as PLAYLIST_EXPANDED. The refresh
     * indicator stays on until stopRefreshAnimation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504175_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ASSET_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio504175_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504175_track_files);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504175_track_titles);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504175_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504175_track_types);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Shows the current playlist, creating the adapter on first call with this activity as row
     * click and context menu listener, then restores the saved scroll position. With a service
     * bound it may also start playback.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504175));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts if the service is stopped, or paused
                // on another playlist. Anything playing, or paused on this playlist, is left
                // alone, and the auto-play index is dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an auto-play index, the method continues only while a refresh is
                // pending; that case plays track 0.
                if (!playlistRefreshPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            playlistRefreshPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named file, unlike getPreferences, so any code that opens this file by name sees the
        // same shuffle and repeat modes.
        return getSharedPreferences("net.mivorio.dev341420.app419979.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. Enum.valueOf throws for an unknown
     * name instead of returning null, so the fallbacks to the playlist, then the service, then OFF
     * run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (NO_POSITION becomes
     * 0), which refreshList scrolls back to, and, with a playlist, its playback state and current
     * index.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state;
     * every control path uses it to tell this playlist from another one loaded in the service.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 the settings write permission is granted at install time, so no prompt is
     * needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE device, such
     * as a Wi-Fi only tablet, is refused ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void updateRefreshMenu()
    {
        // The progress layout replaces the refresh icon. progressRunning is true only while the
        // request waits for onCreateOptionsMenu to supply the menu item.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            progressRunning = false;
        }
        else
            progressRunning = true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressRunning = false;
    }

    /**
     * Brings the player bar in line with the service. While the service holds this playlist the
     * seek bar is enabled and filled from the current track; otherwise the bar is reset to "no
     * track" and the blinking stops. Without a seek bar in the layout nothing changes.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // Progress and max share the units of getDuration and getPosition, which
                // TimeFormatter turns into text.
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no text
                // is known or "no track" is shown, so a title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String time;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second progressUpdater chain; it stops itself when playback
                // ends.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);

            // A new listener is set on each refresh. Only user drags seek, and only while this
            // playlist is loaded in the service; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    }
            );

            showPlayingControls(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        showPlayingControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // The rows are redrawn so none keeps a playing mark after the service moved to another
        // playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The playlist must be placed in the manager before the SAVE intent starts, because the
     * manager service saves the list it holds; PLAYLIST_SAVED is the result.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.action.SAVE", null, this, Audio504175_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio504175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void stopBlinking()
    {
        // Stopping also forces the time visible, since a blink step may have left it hidden;
        // without a time view the blinker is left running.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints both indicators from the stored modes, through the same getters the menus use.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices are ignored.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row index and the group id the action, which
     * onContextItemSelected decodes. Without an item, the generic title is used and the track info
     * entry is left out. The ringtone entry also needs telephony, the same as setRingtone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (contextRingtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (contextNotificationEnabled)
                menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (contextAlarmEnabled)
                menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Audio504175_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The check is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings result is handled here. If permission is now granted and both
        // pending values are set, the request restarts through checkPermissionAndSetRingtone,
        // which may still ask for storage permission; a refusal clears the pending values.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // Every request code, this one included, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play, pause and stop send the matching action to the bound service and do
     * nothing without it. Previous and next go to the service only while it holds this playlist;
     * otherwise they move the list's current index, which shows in the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes the list's current index, or 0 without a list.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes using the stored mode, not the
            // list's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for
            // each new mode.
            switch (getRepeatMode())
            {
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
     * Dispatches row menu actions. The item id is the playlist index set by
     * onCreateItemContextMenu; -1 and unknown groups go to the superclass. Handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The lookup does not run here. Showing the progress dialog runs
                        // onPrepareDialog, which starts the background task for
                        // pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (contextRingtoneEnabled)
                {
                    // Without the system settings permission the request first detours through the
                    // settings screen; the storage permission check follows in either case.
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (contextNotificationEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                break;

            case GROUP_ALARM_SOUND:
                if (contextAlarmEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                }
                break;

            case GROUP_SHARE:
                if (contextShareEnabled)
                {
                    Intent nextIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String content = buildNowPlayingText(audioItem);

                            // If no title is set, just use the app name
                            if (content.length() == 0)
                                content = getString(R.string.listening_to, AppNames.getName(this, appNameResId));

                            nextIntent = new Intent(Intent.ACTION_SEND);
                            nextIntent.setType("text/plain");
                            nextIntent.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (nextIntent != null)
                        startActivity(nextIntent);
                }
                break;

            // Downloads a track and plays it once cached. A PendingIntent carrying the play
            // action, index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist is handed to the cache service, which fires it when the
            // download finishes.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Live streams cannot be cached.
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;

                    // Separate ids from IdGenerator keep the two PendingIntents apart; the
                    // platform may reuse a PendingIntent with the same request code and an equal
                    // intent instead of creating a new one.
                    int requestCode = IdGenerator.nextId();

                    Playlist currentPlaylist = playlist;

                    String title = audioItem.title;

                    Intent playIntent = new Intent("net.mivorio.dev341420.app419979.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null)
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_ID", currentPlaylist.id);

                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX", Audio504175_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TITLE", title);

                    Intent loadPlaylistIntent = Audio504175_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent != null)
                    {
                        // Download the track and play it once it is cached.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            // Queues a download without autoplay, directly or through a DOWNLOAD intent when the
            // cache service is not bound.
            case GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Live streams cannot be cached.
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;

                    if (audioCacheService != null)
                        audioCacheService.queueDownload(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; the request is dropped otherwise.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_ALT:
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the service's
                // playlist, so the menu of another row cannot stop the track that is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets a track to its start. For the current track of the service's playlist the
            // player seeks to 0; with the cache bound the stored download progress for the row's
            // uri also goes to 0, and the rows are redrawn if anything changed.
            case GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean playerChange = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        playerChange = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        playerChange = true;
                    }

                    if (playerChange)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletes the cached file directly or through a DELETE intent; the row's
                        // state is updated by the cache side.
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved dialog and menu state, and chooses how the playlist
     * arrives: wait for a load or expand that is already running, ask the manager to load the
     * stored list, or build the list from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504175_activity_title);
		
		// The music controls are inflated into the stub, and the stub is hidden if inflation
		// yields no view.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated view, so
			// findViewById(R.id.music_controls) in onToolbarSwatchReady finds the inflated layout.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
                musicControlsStub.setVisibility(View.GONE);
		}
		
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The fixed size lets RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppNames.getNameResId(this);

        boolean serviceRestart = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            serviceRestart = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                serviceRestart = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores a refresh indicator requested before the menu existed; onCreateOptionsMenu
            // applies it.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The intent may ask for a track to play as soon as the list and the service are both
            // ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;

        // A load or expand already running, for example across a rotation, is not started again;
        // its broadcast delivers the playlist.
        if (!Audio504175_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager and show a refresh action; others are
            // built synchronously here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504175_track_types, R.array.Audio504175_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !serviceRestart ? ONE_DAY_MILLISECS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ASSET_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio504175_track_files,
                        R.array.Audio504175_track_titles,
                        R.array.Audio504175_track_descriptions,
                        R.array.Audio504175_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio504175_track_types, R.array.Audio504175_track_files);

            if (Audio504175_PlaylistManager.isExpanding(this))
                // Show the refresh progress while expanding:
                updateRefreshMenu();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotationValue = display.getRotation();

        // -1 resolves the colors from the toolbar theme; onToolbarSwatchReady applies the final
        // theme later.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the state onCreate restores, under the same keys. The scroll offset is read from the
     * live ScrollView only while the track info dialog is open; otherwise the last stored offset
     * is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the two track info dialogs. The progress dialog's cancel drops the pending item and
     * cancels the running task. The info dialog inflates trackInfoView, which onPrepareDialog
     * fills, and its OK and cancel handlers clear showingTrackInfo so the dialog is not rebuilt
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_PROGRESS_TRACK_INFO_ID:
                ProgressDialog track_info_dialog = new ProgressDialog(this);
                track_info_dialog.setMessage(getString(R.string.getting_track_info));
                track_info_dialog.setIndeterminate(true);
                track_info_dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingTrackInfoItem = null;
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    // Removing the cancelled dialog drops it from the cache, so
                                    // the next request builds a new one.
                                    removeDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
                                }
                            }
                        }
                );
                return track_info_dialog;

            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the share item pinned as an action with its icon, or removes it when sharing is off.
     * The refresh item is kept only when needRefreshAction is true, and a refresh requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove the share option if it is disabled
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				updateRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so it does not post results after the activity is gone; the service
     * reference is dropped last.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /*
     * Called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt, so refreshList can
                // return to it.
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist and show no toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Shares what is playing: the service's now-playing text plus the remote uri when the
            // service has a track, else the list's current track through buildNowPlayingText, else
            // the app name.
            case R.id.share:
            {
                String content = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        content = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Append the associated link, if any
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (content.length() > 0)
                            content += " ";
                        content += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    content = buildNowPlayingText(playlist.getCurrentItem());

                // If no title is set, just use the app name
                if (content.length() == 0)
                    content = getString(R.string.listening_to, AppNames.getName(this, appNameResId));

                Intent nextIntent = new Intent(Intent.ACTION_SEND);
                nextIntent.setType("text/plain");
                nextIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(nextIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
            return true;
        return false;
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Prepares the track info dialogs each time they are shown. For the info dialog it fills every
     * section and hides empty ones. For the progress dialog it starts the lookup that fits the
     * pending track, or removes the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID)
        {
            // Nothing to show until the track info has been fetched.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView;
            View headingView;
            View lineView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        // Each optional section is a heading, a divider line and a text; all three are shown
        // together when the value is non-empty and hidden together otherwise.
        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore the saved scroll position.
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
					scrollView.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        }
					);
            }
        }
        else
        {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        }
        else if (id == DIALOG_PROGRESS_TRACK_INFO_ID)
        {
            // Three lookups exist: stream info for live streams, tags read from an asset file
            // descriptor, and tags read from a url. Each reports through a listener that closes
            // the progress dialog and opens the info dialog.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A uri equal to lastBadUrl is not fetched again; the dialog opens at once
                    // with empty stream info.
                    if (differsFromLastBad(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;

                        StreamInfoListener streamInfoListener = new StreamInfoListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;

                TrackInfoListener metadataListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo audioMetadata)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // May be called on a background thread, dispatch to the main thread.
                            if (handler != null)
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
                                                if (audioMetadata != null)
                                                {
                                                    // An empty or missing tag title falls back to the
                                                    // playlist title; without metadata all tag sections
                                                    // are empty and only the title and description show.
                                                    trackInfoTitle = audioMetadata.title != null && audioMetadata.title.length() > 0 ? audioMetadata.title : audioItem.title;
                                                    trackInfoAlbum = audioMetadata.album;
                                                    trackInfoArtist = audioMetadata.artist;
                                                    trackInfoYear = audioMetadata.year;
                                                }
                                                else
                                                {
                                                    trackInfoTitle = audioItem.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                }
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO_ID);
                                            }
                                        }
                                );
                        }
                    };

                if (audioItem.isAsset())
                {
                    // The asset's folder comes from the playlist. After a restart it may still be
                    // loading; the loaded playlist shows this dialog again.
                    if (playlist == null)
                        return;

                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String path = audioItem.uri;

                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as given.
                        String playlistFolder = playlist.folder;
                        if (playlistFolder != null && !"".equals(playlistFolder))
                            path = playlistFolder + "/" + path;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
                                        }
                                    }
                            );
                        return;
                    }
                }

                UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending track, for example after the lookup was cancelled, the progress
            // dialog is removed instead of staying open.
            if (handler != null)
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
                            }
                        }
                );
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; OFF and any unlisted repeat mode check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu shuffle = menuItem.getSubMenu();
            if (shuffle != null)
            {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffle.findItem(shuffleId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu repeat = menuItem.getSubMenu();
            if (repeat != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeat.findItem(repeatId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each request code is the REQUEST_SET_* value passed to requestPermissions, and the index
        // comes from pendingItemIndex. The pending fields are cleared whatever the result.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the activity comes back, an expandable playlist is refreshed by the manager's last
     * status: EXPANDED expands again, SAVED loads the stored list with a one day maximum age, and
     * other statuses leave it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus playlistStatus = Audio504175_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the platform retains state for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services if not already bound or binding and registers the three
     * local receivers. The bar is redrawn with whatever service reference is still held;
     * onServiceConnected redraws it again once the binding completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If the activity is being recreated, the service is already bound.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 binds through BIND_AUTO_CREATE, which creates
            // the service if needed without starting playback.
            Intent intent = new Intent("net.mivorio.dev341420.app419979.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The download cache serves the download entries of the rows' menus.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so a broadcast must carry that category as
            // well as one of the actions to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        refreshPlayerUi();
    }

    /**
     * Releases everything onStart acquired, in reverse: saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache pass, unbinds both services and
     * unregisters the receivers. The cached views are nulled so they are looked up again after
     * restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio504175_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a binding still in progress, which is why serviceBinding is
            // part of the condition.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color; the bar then keeps its layout background, but the theme colors are
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int theme)
    {
        if (primarySwatch != -1)
        {
            toolbarColor = primarySwatch;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(theme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET".equals(action))
                "net.mivorio.dev341420.app419979.SetRingtoneService.ERROR".equals(action);
        }
    }

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's list, keeps the stored modes, is matched to the service's current track and
	 * redrawn. A pending track info lookup is resumed once a playlist exists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Computed before the list is replaced, so it compares the service with the old
                // list: the service follows the new list only if it had none or was on this
                // playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Maintain the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the playlist to the Playlist Manager's playlist.
                Playlist newPlaylist = Audio504175_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is replaced, so inside syncServicePlaylist the
                    // activity list and the new list are the same object.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saving the freshly loaded list renews the stored copy the manager loads next
                    // time.
                    savePlaylist();

                    // Update the active player with the new playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

					// A paused track on this playlist makes the time blink, as onServiceConnected
					// does.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
			}
			else if ("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
  	    		// No stored playlist, or one older than the requested age, so the list is rebuilt
  	    		// from resources.
  	    		expandPlaylist();
            }
			else if ("net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Maintain the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Set the playlist to the Playlist Manager's playlist.
				Playlist newPlaylist = Audio504175_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
                {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    // The expand intent asked the manager to save afterwards, so this branch does
                    // not call savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
					updateModeIndicators();
					
					// Update the active player with the new playlist.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Ends the indicator started by expandPlaylist, whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if (!"net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev341420.app419979.Audio504175.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}

			// A track-info lookup that waited for the playlist starts now.
			if (playlist != null && pendingTrackInfoItem != null && trackInfoTask == null)
				showDialog(DIALOG_PROGRESS_TRACK_INFO_ID);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /**
     * Updates the player bar from the player service's broadcasts. Every action is ignored unless
     * the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore updates for other playlists
            if (!isCurrentPlaylistPlaying())
                return;

            if ("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for an unknown state name and NullPointerException for a
                // missing extra.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        showPlayingControls(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // On stop the progress resets, and a real track title is cleared to an
                        // empty string; a "no track" title stays.
                        resetProgress();
                        showPlayingControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing redraws the whole bar, which also restarts the once-a-second
                        // progress updates.
                        refreshPlayerUi();
                        showPlayingControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        showPlayingControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
			else if ("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar, so it is both the
                    // progress and the input to TimeFormatter.
                    int progress = intent.getIntExtra("net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A real text is blanked while the service is
                // stopped and a real title is shown, so a stopped player does not bring a title
                // back.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // Clear the title when stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                    nowPlaying = getString(R.string.no_track);

                setTrackTitle(nowPlaying);
            }
            else if (!"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

	/**
	 * Reconciles each row's download state with the files on disk and the player's state, off the
	 * main thread. It needs the activity field set before execute, and onPostExecute redraws the
	 * rows if anything changed. The loops stop early when onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio504175 activity;
		
		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean dataSetChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching disabled no cached file counts as present, so every cached flag and
				// DOWNLOADED state below is cleared.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, the empty item is used, so no row is treated as
					// current unless isSameAs matches it.
					AudioItem currentAudioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;
						boolean currentAudio = audioItem.isSameAs(currentAudioItem);
						
						// If the cached audio file is gone, update the cache database.
						if (activity.audioCacheService.isQueued(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							
							// A cached entry whose file is missing, has no name or is disabled
							// loses its flag.
							if (cacheItem.cached)
							{
								boolean audioFileExists =
									cacheEnabled &&
                                    activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();

								if (!audioFileExists)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									dataSetChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean audioFileExists =
									cacheEnabled &&
                                    activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();

								if (audioFileExists)
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								dataSetChanged = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, QUEUED cacheable tracks are queued again, so
							// downloads interrupted earlier resume.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.queueDownload(audioItem.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!playlistPlaying || !currentAudio)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
						}
						
						// The current track gets STREAMING or PLAYING while playing, or PAUSED
						// while paused; a stopped player leaves its state unchanged.
						if (playlistPlaying && currentAudio)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								dataSetChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								dataSetChanged = true;
							}
						}
					}
				}
				// If the audio service is not bound, just sync the disk to the database.
				else
				{
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;

						// If the cached audio file is gone, update the cache database.
						if (activity.audioCacheService.isQueued(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							
							if (cacheItem.cached)
							{
								boolean audioFileExists =
									cacheEnabled &&
                                    activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();

								if (!audioFileExists)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									dataSetChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean audioFileExists =
									cacheEnabled &&
                                    activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();

								if (audioFileExists)
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								dataSetChanged = true;
							}
						}
					}
				}
			}

			// The result is boxed for the raw AsyncTask signature; onPostExecute unboxes it on the
			// main thread.
			return new Boolean(dataSetChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object data)
		{
			Boolean dataSetChanged = (Boolean) data;
			// A cancelled task or a missing list skips the redraw; the cache service has already
			// been updated either way.
			if (!isCancelled() && dataSetChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
