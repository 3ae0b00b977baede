/*
 * Drives a playlist screen for bundled audio. onStart binds to AudioService for playback and to
 * AudioCacheService for downloads, and registers local receivers for the service, the playlist
 * manager and the ringtone service; onStop releases all of them. The playlist either goes through
 * Audio321989_PlaylistManager (load, fall back to expand, save back) when Playlist.isExpandable
 * says so, or is built at once from four resource arrays. Whenever isSamePlaylist matches, the
 * activity's playlist field and the service's playlist are the same object, so index and state are
 * shared. Row context menus route by group id to ringtone, share, info and cache actions.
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
 * Serves three listener roles from one instance: View.OnClickListener for the control buttons
 * wired in onCreate, plus PlaylistAdapter's row click and context menu listeners, which arrive in
 * onItemClick and onCreateItemContextMenu. These callbacks, the two ServiceConnections and the
 * three receivers all run on the main thread and share the fields below; only CacheSyncTask reads
 * them from a background thread.
 */
public class Audio321989 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set once in onCreate and then used without null checks in many places, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept for savePlaybackState, which asks it for the first fully visible row, and for
     * refreshPlaylistView, which scrolls back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list the rows show. It is set by the direct build in onCreate or by
     * PlaylistManagerReceiver, and onServiceConnected may swap in the service's own instance when
     * isSamePlaylist matches. Null means no playlist yet: the ringtone, share and info actions
     * then toast error_no_playlist or do nothing.
     */
    private Playlist playlist;
    private static boolean flagEnabled = true;
    /**
     * Cached, but refreshPlaybackUi looks it up again on every call, which also restores it after
     * onStop has cleared it. While it is null, POSITION_CHANGED broadcasts leave the bar and the
     * time alone.
     */
    private SeekBar seekBar;
    /**
     * The text views and buttons here are looked up lazily the first time a setter needs them.
     * Only trackTitleView is dropped again, in playTrack and onStop, so the next title update
     * finds the current view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background of the controls strip, set only when onToolbarSwatchReady gets a color other than
     * -1.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means not read yet. onCreate replaces it with the application's labelRes, which can be 0;
     * AppNames.getName then uses the package label instead of a string resource.
     */
    int appNameResId = -1;
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Both colors start as white with alpha 0xDF (223 of 255, about 87% opaque) and are replaced
     * in applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set just before bindService and cleared only in onStop, while serviceBound
     * follows the connection callbacks. onStop unbinds when either flag is set, so a bind that has
     * not connected yet is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected. A disconnect leaves it set, so code checks it
     * for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * No code assigns these flags again, so every context menu entry they guard is offered and
     * every matching action runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private static ParentChecker helper = new ParentChecker();
    /**
     * A new task is started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggle state for progressBlinker's runnable; false means the next run hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread, where showing dialogs and touching views is allowed.
     */
    private final Handler handler = new Handler();
    private boolean cacheBound;
    /**
     * Set in cacheConnection. Context menu download and delete actions call it directly when set,
     * and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheController;
    /**
     * Copy of the text last given to setTrackTitle. It survives missing views and recreation, and
     * the no_track comparisons in refreshPlaybackUi and AudioServiceReceiver are made against it.
     */
    private String statusText;
    /**
     * Contents of track info dialog 2. showTrackInfo and the info callbacks fill them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState writes them out so a
     * recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set when group 6 is chosen and saved with the instance
     * state; cleared when a result is shown, the spinner is cancelled or the activity is
     * destroyed. PlaylistManagerReceiver reopens the spinner while it is set and no task runs.
     */
    AudioItem pendingItem;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled; onSaveInstanceState
     * records it and saves the scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, if any. It is cancelled by the spinner's cancel listener and in
     * onDestroy, and cleared when a result is delivered.
     */
    TrackInfoTask currentTask;
    /**
     * Live-stream URI that differsFromLastBad compares with: a stream whose URI equals it gets
     * empty info at once instead of a new fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Inflated on each creation of dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Whether the playlist goes through the playlist manager. It picks between loading and the
     * direct build in onCreate, makes onStop save the list and makes onRestart refresh it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none. The first of onServiceConnected or
     * refreshPlaylistView that has both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Menu item whose action view shows the refresh indicator. It is null before the menu exists
     * and whenever refresh is unavailable.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records a refresh that is running while no menu item can show it yet, and
     * refreshAvailable decides whether the refresh entry stays in the menu. Both are saved with
     * the instance state.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;

    private static String getAnalyticsEvent()
    {
        // Lowercasing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio321989_activity_title);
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
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Pause shows only when playing is true and the service is playing this playlist. In every
     * other case play shows, including while the service is unbound.
     */
    private void updatePlayButtons(boolean playing) {
        // Both branches repeat the lazy lookups, so whichever branch runs first fills both cached
        // buttons.
        if ((playing) && isPlayingCurrentPlaylist()) {
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Once found, currentTimeView is kept for the life of the activity, unlike trackTitleView.
        // progressBlinker and showBlinkingStatus also use this field and do nothing until a call
        // here has found it.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * False while unbound, when there is no local playlist, or when the service is playing another
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again on every call. When the service is absent or plays another
     * playlist, the controls reset to zero, the paused state and "no track". Otherwise max and
     * progress come from the service in the units of getDuration and getPosition, and
     * progressRunnable is posted while playing.
     */
    private void refreshPlaybackUi() {
        // Assigned on every call, so a seekBar cleared by onStop comes back when onStart calls
        // this method.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((this.audioService == null) || !isPlayingCurrentPlaylist())
            {
                // Disabled so the thumb cannot be dragged while nothing from this playlist plays.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                // Ends any blink left from a pause so the zeroed time stays visible.
                showBlinkingStatus();

                // Rows are redrawn so they show the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    // Max is the duration as the service reports it, and the progress values below
                    // use the same units, so the thumb sits at position over duration. Example:
                    // duration 200000 and position 50000 put the thumb a quarter of the way along.
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing or the no_track text is showing, so
                    // a stream or error text set by a broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    int currentPosition = this.audioService.getPosition();
                    // -1 is treated as no known position: the bar is emptied and 0:00 is shown.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int totalDuration = audioService.getDuration();
                    // The same rule holds for the total: -1 shows 0:00.
                    if (totalDuration != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalDuration);
                    }
                    else
                    {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second update loop; progressRunnable keeps reposting
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // With no track loaded, the bar stays enabled but empty.
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags, and only when this playlist is the one playing. The
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by this class and the
                        // broadcast handler, so only drags seek.
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Pause shows only while the service is playing; a paused or stopped service on
                // this playlist shows play.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Enum.valueOf never returns null, so the fallbacks below run only if getPrefs() gives null. A
     * stored name that is not a RepeatMode constant throws IllegalArgumentException. The default
     * is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The key is a plain string shared with setRepeatMode; changing one without the other
            // loses the stored choice.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Order: service, local playlist, icon, then the preference that getRepeatMode reads next
     * time. commit() writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is what gets stored, so renaming a RepeatMode constant makes older
                // stored values throw in getRepeatMode's valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Turning shuffle on only tints the icon. Every other mode restores the drawable and the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    // Only the tint changes here, so the drawable already on the button stays in
                    // place.
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in its own icon. OFF and any unlisted mode use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(colorPrimary);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same rule as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE reorders the local playlist at once. The service's playlist gets the mode too and is
     * shuffled as well unless hasSameOrder reports it already follows the local order. Without a
     * local playlist it is always shuffled. SEQUENTIAL reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is shuffled again on each switch to SHUFFLE, so every toggle gives a new
        // order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service holds the same object as playlist, as after onServiceConnected
                // adopts it, the shuffle above has already reordered it.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) servicePlaylist.shuffle();
            }
        }
        // recyclerView is set in onCreate, before any click or menu action can reach this method.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * A null URI gives false, so a live stream without a URI shows empty stream info instead of
     * starting a fetch.
     */
    private boolean differsFromLastBad(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * ringtoneType here is the context menu group (1 ringtone, 2 notification, 3 alarm) and index
     * is the track position. Both are parked in pendingRequestCode and
     * pendingItemIndex, where -1 in both means nothing is pending. The group also serves as
     * the permission request code, so onRequestPermissionsResult can tell the three actions apart.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = index;
        // The permission is checked on every attempt, and the result decides between acting now
        // and asking first.
        int hasExternalStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                // Group 3 is passed on as 4 because setAsRingtone and getRingtoneTypeLabel use 4
                // for the alarm sound. Passing 3 would make getRingtoneTypeLabel throw.
                case 3:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // Cleared here only on the granted path. Elsewhere the pair is cleared when a dialog
            // is declined or cancelled, or in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // When a rationale is due, the explanation comes first and the request is made only
            // from the positive button. That listener reads pendingRequestCode back, so the
            // pair must still be set at that point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio321989.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly, and the pending pair
                // stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * telephony for ringtones. ringtoneType must be 1, 2 or 4 because the messages go through
     * getRingtoneTypeLabel. The actual work goes to SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    // The live-stream check comes before the telephony check, so a stream always
                    // gets the stream message, whatever the device.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds can be
                        // set on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, folder and type travel as extras; the AudioItem is added as a
                        // parcelable, just as onSaveInstanceState stores it.
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneService.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag stays set only when there is no menu item yet. onCreateOptionsMenu reads the flag
     * and calls this method again once the refresh item exists. When the item is present, the call
     * is made on it at once and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean on = true;
        if (refreshMenuItem != null) {
            // The refresh_indicator layout replaces the item's icon as its action view until
            // stopRefreshAnimation sets the action view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            on = false;
        }
        refreshAnimating = on;
    }

    /**
     * Clears the flag in every case, so a later onCreateOptionsMenu does not start the refresh
     * indicator again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Builds an initial playlist for the bundled path with the current shuffle and repeat modes.
     * It is published before the manager is asked to expand the track resource arrays and save the
     * result. PlaylistManagerReceiver stops the refresh indicator on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio321989_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio321989/playlist_662281_647135_321989";
        // Path, expand mode and owner match the direct build in onCreate, so both routes describe
        // the same list.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist initialPlaylist = expander.build();
        // Published before startService; PLAYLIST_EXPANDED later reads the result back through
        // getCurrentPlaylist.
        Audio321989_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        // The same four arrays feed the direct build in onCreate, and isExpandable looks at the
        // types and files arrays among them.
        expandIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321989_track_files);
        expandIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321989_track_titles);
        expandIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321989_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321989_track_types);
        // The file name matches loadPlaylist and savePlaylist, and SAVE_AFTER_EXPANDING asks for
        // the expanded list to be written there.
        expandIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321989_playlist.json");
        expandIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Started after the request, so the indicator covers the whole expansion until
        // PlaylistManagerReceiver stops it.
        startRefreshAnimation();
    }

    /**
     * Callers pass one day (86,400,000 ms) or 0 as the allowed age of the saved file.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // The answer comes back to PlaylistManagerReceiver; PLAYLIST_NOT_LOADED there falls back
        // to expandPlaylist.
        Intent loadIntent = new Intent("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.action.LOAD", null, this, Audio321989_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321989_playlist.json");
        // Passed as a long extra: 86,400,000 from onCreate or onRestart, or 0 while track info is
        // showing or being restored.
        loadIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm). Any other value, including menu
     * group 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    /**
     * color == -1 means use the primary color of the toolbar theme. Because -1 is also opaque
     * white (0xFFFFFFFF), that exact color can only come from the theme. inactiveColor starts
     * equal to activeColor and is replaced by the theme's secondary color when a toolbar theme
     * exists. Play, pause, prev, next, title and times take activeColor; shuffle and repeat take
     * inactiveColor until their indicators are updated.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme resolved (id 0), activeColor keeps its previous value, which
            // on the first call is the initial 0xDFFFFFFF.
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // Set first to activeColor so it has a value when no toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
        }
        ImageView playImage;
        // Each view is looked up fresh rather than through the cached fields, so this works before
        // those fields have been filled.
        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage;
        pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        ImageView prevImage;
        prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage;
        nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon;
        shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon;
        repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE loses the ringtone entry and gets the wifi-only message.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Settings.System.canWrite exists from API 23. Older releases grant the permission at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shuffle and repeat live in this named file. List position and player state go to
     * getPreferences() in savePlaybackState, which is a separate store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app419979.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshPlaylistView to scroll
     * back to. Player state and current track are written only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Example: rows 4 to 12 on screen with row 4 partly cut off give 5; a list with no
            // fully visible row gives NO_POSITION and so 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the save intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.action.SAVE", null, this, Audio321989_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321989_playlist.json");
        Audio321989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the paused-state blink and leaves the elapsed time visible. Does nothing until
     * currentTimeView has been looked up.
     */
    private void showBlinkingStatus() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on a Paused broadcast and when a connect or a loaded playlist finds the service
     * paused on this playlist; showBlinkingStatus stops it again.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgress() {
        // Unlike refreshPlaybackUi, this keeps a cached seekBar and looks it up only when none is
        // held.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Moves the local selection first, even without a service. Playback starts only when the
     * adapter has an item at index and a service reference exists. The service is handed this
     * playlist with start position and auto-play reset. trackTitleView is dropped so the next title
     * update looks it up again. If not yet bound, the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; a null adapter or no item
        // at index leaves the service alone.
        if (adapter != null) item = (AudioItem) adapter.getItem(index);
        if ((item != null) && (audioService != null)) {
            // The service gets this playlist before the play request, so the index in the intent
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Action and target class are asked from the running service object.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // The play intent doubles as the binding intent; onServiceConnected then refreshes
                // the UI and runs any pending auto-play.
                bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons, so each caller's switch on which decides whether to go on
     * or drop its pending state. Back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alert =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        alert.show();
    }

    // Copies the running position from the service's playlist into a freshly loaded playlist.
    private void syncServicePlaylist(Playlist loaded) {
        // Both callers assign the playlist field to loaded before calling, so the isEqualTo check
        // compares the service list with the loaded one. If the service holds an unrelated
        // playlist, the method returns without touching it. Otherwise the service ends up on
        // loaded with startPosition reset, even when it had no playlist at all.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The index falls back in steps. First comes the service list's own index, if
                    // it still points at the item being played. Then comes the position of that
                    // item in loaded, and then its URI. Example: the service index is 3 but the
                    // current item now sits at 5 in loaded, so 5 is used. A result of -1 or out of
                    // range leaves loaded's own index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when no index had to be found, so the rows
                // reflect what the service is doing.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private static boolean isProgressTrackingEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Its false value is what onServiceConnected passes to setAutoPlay on both hand-over paths.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * The UI is refreshed before the playlist hand-over below. A missing or empty service playlist
     * receives this one. A matching one replaces the local instance, so both sides share index and
     * state, and the adapter is pointed at it. A different, non-empty service playlist keeps
     * playing untouched.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If the reference yields null, the UI still shows the idle state and the hand-over
            // below is skipped.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            isProgressLoggingEnabled();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A Paused broadcast may have gone out while no receiver was registered,
                        // so the blink is started from the service's current state.
                        startBlinking();
                    }
                }
            }

            // Nothing is handed over until a playlist exists; on the loading route
            // PlaylistManagerReceiver does the hand-over later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as none, so a service holding nothing takes this
                // playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on both sides share one object, so index changes made by the
                    // service show in the rows.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                    isCacheSyncEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheSyncEnabled();
                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending,
                // which starts track 0. Both are consumed so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    // A service is present on this path, so the track starts if the adapter has an
                    // item at that index.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators come from preferences first, so the stored choice shows after every
            // reconnect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is not cleared here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Sets the active cache file, then loads this activity's own cache file when none is found,
     * then brings the rows' download states in step with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio321989_cache.dat");
            // An AsyncTask instance runs only once, so each connection builds a new task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio321989.this;
            cacheSyncTask.execute();
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
            isCacheSyncEnabled();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: this class sets no layout in onCreate, so the views found below exist
        // only once the base class has installed one, audio_main by the override further down.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio321989_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub skips this block; the controls looked up below are then null-checked one
        // by one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root rather than giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden and the control lookups below find
            // nothing.
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Each control is wired only if present, so a layout without one of them still works.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets RecyclerView skip re-measuring the list view itself when the adapter reports
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNames.getNameResId(this);
        }
        // A saved pendingItem means a track info fetch was in progress, which also counts as
        // restoring the info dialog.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Read before the load decision below, which uses it to pick the allowed file age.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title shows again before the service connects; refreshPlaybackUi later
            // keeps it unless it is no_track.
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no explicit track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is already loading, no second load starts. Expandability is
        // recomputed only on a fresh start, because otherwise it came back with the saved state.
        if (!Audio321989_PlaylistManager.isLoading(this)) {
            // isExpandable looks at the types and files arrays, and its answer is saved with the
            // instance state.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio321989_track_types,
                    R.array.Audio321989_track_files);
            if (playlistExpandable) {
                // Only expandable playlists keep the refresh menu entry.
                refreshAvailable = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the saved playlist may be up to one day
                // old. While the track info dialog is showing or being restored, 0 is passed
                // instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000) : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays and
                // shown at once, with shuffle and repeat taken from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio321989/playlist_662281_647135_321989";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio321989_track_files,
                        R.array.Audio321989_track_titles,
                        R.array.Audio321989_track_descriptions,
                        R.array.Audio321989_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // Built synchronously, so the rows appear before the service connects;
                // onServiceConnected later hands this list to a service that has none.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // No new load is requested, and the playlist arrives only through a manager broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio321989_track_types,
                        R.array.Audio321989_track_files);
                refreshAvailable = playlistExpandable;
            }
            // If the menu exists the indicator starts now; otherwise refreshAnimating is set for
            // onCreateOptionsMenu.
            if (Audio321989_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The container's child views are removed.
        AdLoader.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    // Toggles the elapsed time label while playback is paused.
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run()
        {
            // Does nothing until setCurrentTimeText has found the label, so early runs are
            // skipped.
            if (currentTimeView != null)
            {
                // Each run flips the label. With blinkVisible starting false, the first run hides
                // it and the second shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing. onStop sets seekBar to
     * null, which ends the loop on its next run. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTimeText;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        // Example: getPosition returns -1, the label shows 0:00 and the bar
                        // empties, as ProgressBar clamps progress to its range.
                        seekBar.setProgress(currentPosition);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                    // One update per run, reposted or not. A null seekBar skips the update and
                    // ends the loop.
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play sends the current playlist index, or 0 without a playlist. Prev and next go
            // through the service only when it plays this playlist; otherwise they move the local
            // selection and redraw the list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service before the request, whatever the
                    // service held before.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
                            .getClass());
                    // The playlist's current index is sent as is, including -1 when it has no
                    // selection.
                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
                            .getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
                            .getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService
                            .getClass());
                    startService(prevIntent);
                }
                else if (this.playlist != null)
                {
                    // Moving the selection alone means a later play starts from the new index,
                    // since play sends getCurrentIndex.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService
                            .getClass());
                    startService(nextIntent);
                }
                else if (this.playlist != null)
                {
                    // MANUAL is passed as the advance reason for a button press.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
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
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved values are read back in onCreate; this override only runs the default restore.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * TrackInfoScrollY is saved only while the info dialog is showing; otherwise it is absent and
     * onCreate restores 0. The refresh and expandable flags are saved so the menu and the refresh
     * indicator come back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            // Absent when no fetch is pending, which onCreate reads back as null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Lets onCreate put the last title back before the service reports anything.
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // No code assigns shareVisible again, so the share item always shows as an action with its
        // icon.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem stays null when refresh is unavailable, which reduces the start and stop
        // calls to flag updates.
        if (refreshAvailable) {
            // Looked up after inflation, so the item belongs to the menu now shown.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh that started before the menu existed.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on. OFF and any
                // unlisted repeat mode check repeat_mode_off.
                int shuffleIndex = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleIndex = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = subMenu.findItem(shuffleIndex);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed below leave handled false and go to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle items leave handled false, so the superclass receives them too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Counts as handled even without a service.
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the list position first so the rebuilt list can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Message priority: the service's now-playing text plus the URI for URL items,
                // then the local current item, then listening_to with the app label. Example:
                // "Song" playing from a URL item gives the listening_to text, a space and the URI.
                String message = "";
                // hasTrack picks the first branch. A service with a track whose text is empty or
                // no_track still adds the URI for remote items, so the message can be the URI
                // alone.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();

                    // Only remote items add their URI.
                    if ((item1 != null) && item1.isRemote())
                    {
                        if (message.length() > 0) message += " ";
                        message += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // buildNowPlayingText already wraps the text in listening_to, so no second
                    // wrap happens here.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // Example: no service track and no current index give listening_to filled with
                    // the app name from AppNames.
                    message = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;
        // Dialog 2 shows the gathered track info, and dialog 3 is the spinner while it is fetched.
        switch (id)
        {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save no longer
                                // records the dialog as open.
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
                dialog = alert;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // pendingItem is cleared first so PlaylistManagerReceiver does not reopen
                        // the spinner for this item.
                        pendingItem = null;
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            // removeDialog drops the cached instance, so the next showDialog(3)
                            // runs onCreateDialog and onPrepareDialog again and starts a new
                            // fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A field that is null or empty hides its heading, line and text. A missing title falls
        // back to track_has_no_title.
        if (id == 2) {
            // The views are filled only while showingTrackInfo is set.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the description has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads trackInfoScrollY when the runnable runs: 0 for a
                                        // fresh dialog and the saved offset after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem drives the fetch. Live streams are fetched only if differsFromLastBad says
            // the URI differs from lastBadUrl; otherwise empty stream info is shown at once. Without
            // a pending item, the spinner is removed on the next turn of the main loop and a toast
            // tells that the track info could not be got.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoListener callback = new Audio321989StreamInfoCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        // currentTask is set before execute so the spinner's cancel listener can
                        // stop it at once.
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A stream whose URI matches lastBadUrl, or is null, opens dialog 2 with
                        // empty stream info.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // Audio321989TrackInfoCallback opens the dialog with the item's title, the tags and
                    // the item's description. An empty trackInfoShoutcast hides that section.
                    TrackInfoListener callback = new Audio321989TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        // The asset's folder comes from the playlist. After a restart it may still
                        // be loading; the loaded playlist shows this dialog again.
                        if (playlist == null)
                        {
                            // Returning leaves pendingItem set and currentTask null, which is the
                            // condition PlaylistManagerReceiver checks before showing dialog 3
                            // again.
                            return;
                        }
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        currentTask = assetInfoTask;

                        try
                        {
                            // Asset paths get the playlist folder and "/" in front unless the
                            // folder is null or empty. Example: folder "music" and uri "a.mp3"
                            // open "music/a.mp3".
                            String path = item.uri;
                            if (playlist.folder != null) {
                                if (!"".equals(playlist.folder)) {
                                    StringBuilder sb = new StringBuilder(playlist.folder);
                                    sb.append("/");
                                    sb.append(item.uri);
                                    path = sb.toString();
                                }
                            }
                            // openFd throws for a missing asset or one stored compressed in the
                            // package.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description only.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // Posted, so it runs after onPrepareDialog has returned.
                                handler.post(new Audio321989ShowTrackDialog(this, item));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        currentTask = urlInfoTask;
                        // Items that are neither assets nor live streams are fetched by URI with
                        // the same callback as assets.
                        urlInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Audio321989TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * The result always goes through listening_to. Details follow the title in parentheses in the
     * order artist, album, year, skipping blanks, and URL items add a space and the URI. Example:
     * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". With no title, the
     * URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) details += ", " + album;
                        if (haveYear) details += ", " + year;
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) details += ", " + year;
                    } else if (haveYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // title is non-empty here, so the space is always added before the URI.
                    nowPlaying = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // Only an item without a title falls back to its URI; an item with neither gives
                // listening_to with an empty value.
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Called from task callbacks, so all UI work is posted to handler. Null or empty info shows
     * just the item title. Otherwise two line separators and the stream title follow, and the
     * status, listener, peak, max and bitrate lines fill the stream section. Artist, album and
     * year are cleared so their rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed before dialog 2 opens, so only one of them shows.
                    removeDialog(3);
                    String description = "";
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream title "News" give "Radio", two
                        // line breaks, then "News"; an empty stream title leaves "Radio" alone.
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + crlf + crlf + info.getStreamTitle() : item.title;
                        // Any non-zero status reads as online.
                        description += getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The first step of Audio321989TrackInfoCallback and Audio321989ShowTrackDialog: the lookup is
     * over, so the running task and the pending item are cleared.
     */
    static void clearTrackInfoLookup(Audio321989 activity) {
        activity.currentTask = null;
        activity.pendingItem = null;
    }

    /**
     * Prepares the track info dialog for Audio321989TrackInfoCallback and Audio321989ShowTrackDialog:
     * it opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio321989 activity) {
        activity.trackInfoScrollY = 0;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;
        int index = item.getItemId();
        // The menu item id carries the track position and the group id picks the action.
        // NO_POSITION goes straight to the superclass. Groups 1 to 3 need write-settings access
        // before the storage step.
        if (index != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            // Every listed group counts as consumed, even when its guard skips the action.
            consumed = true;
            switch (group) {
                case 1:
                    // Write-settings access is checked first. When it is missing, the settings
                    // screen is asked for, and onActivityResult replays this step with the same
                    // group and index.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackInfo = playlist.getItem(index);
                            if (trackInfo != null) {
                                String titleString = buildNowPlayingText(trackInfo);
                                if (titleString.length() == 0) {
                                    titleString = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, titleString);
                            } else {
                                Toast.makeText(Audio321989.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio321989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting pendingItem before showDialog(3) is what makes
                            // onPrepareDialog start a fetch for this item rather than toast an
                            // error.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded; others
                        // do nothing.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the load and playback
                            // PendingIntents apart. PendingIntents with the same request code and
                            // matching intents would resolve to one.
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            // The playback intent names the track index, the playlist id and the
                            // manager's action prefix, and it carries a PendingIntent that reloads
                            // the saved playlist file.
                            Intent playbackIntent = new Intent("net.mivorio.dev341420.app419979.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", index);
                            playbackIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                            if (playlist != null) playbackIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_ID", playlist.id);
                            playbackIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX", Audio321989_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playbackIntent.putExtra("net.mivorio.dev341420.app419979.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio321989_PlaylistManager.buildLoadIntent(this, "Audio321989_playlist.json");
                            playbackIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                            // getService with flags 0 reuses an existing PendingIntent for an
                            // equal intent and request code, or creates one.
                            if (playbackPendingIntent != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise the cache service is started with the same URI and
                                // playback intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playbackPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio321989.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queued without playing afterwards; the intent form says the same
                                // with AUTOPLAY false.
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, it has
                    // no intent fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // isCurrentIndex limits the action to the playlist's current row.
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Restart seeks to 0 only for the playing track of this playlist. For any
                    // other track only the stored cache position is reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean hadChange = false;
                        // Restarting the current track seeks the service to 0 and, with a bound
                        // cache service, also resets its stored cache position.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            hadChange = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            hadChange = true;
                            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        }
                        if (hadChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service when present, otherwise
                                // through a DELETE intent with the same URI.
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position is kept even if onStop never follows.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless a save is already in progress, then unbinds and
        // unregisters what onStart set up.
        if (playlistExpandable && !Audio321989_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) makes the loop stop at its next isCancelled check and keeps
            // onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // Pairs with the bind made in onStart or playTrack; audioService itself stays set
            // until onDestroy.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forces a fresh view lookup on the next start, and the null seekBar ends
        // progressRunnable.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not open dialogs on a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Entries use the group ids read in onContextItemSelected, with the track position as item
        // id. Track info is offered only for a real item, and the ringtone entry only with
        // telephony.
        if ((playlist != null) && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 leads to the track info spinner in onContextItemSelected.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index with a null item gets a generic header and no info entry, but
                // still the sound and share entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony hides the ringtone entry on devices reporting no phone type, and
            // setAsRingtone checks again.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can touch views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) return;
            if ("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name throws from valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        // Preparing shows pause, the new title and a zeroed bar before the track
                        // has a position.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        showBlinkingStatus();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        showBlinkingStatus();
                        // On Stopped the title is blanked unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        isProgressTrackingEnabled();
                        // refreshPlaybackUi also restarts progressRunnable, since the service now
                        // reports playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        showBlinkingStatus();
                        break;
                    case Paused:
                        // Play shows again and the time label blinks until the next state change.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0.
                    int position = intent.getIntExtra("net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isProgressLoggingEnabled();
                return;
            }
            if ("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A real title that arrives while stopped is blanked,
                // matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this branch; TRACK_CHANGED is received but has no effect.
            if (!"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorText != null) setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback. owner must be
     * set before execute. Returns true when any entry changed, and the loop stops early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection right before execute; doInBackground reads the owner's fields
         * from the background thread.
         */
        Audio321989 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updateList = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // storageReadable follows CacheSettings.isCacheEnabled and gates the file checks;
                // storageWritable follows isAutoDownloadEnabled and gates requeueing.
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean storageWritable = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), and every later use of isPlaying is paired with
                    // currentPlaylist anyway.
                    AudioItem playingItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            // Only URIs the cache service knows are reconciled here; the playback
                            // block further down runs for every row.
                            if (owner.audioCacheService.isQueued(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // An entry flagged as cached is unflagged when its file is gone or
                                // storage is unreadable.
                                if (cacheItem.cached) {
                                    // Counts as cached only if the cache is enabled, a file name
                                    // is recorded and that file exists under the cache service's
                                    // path.
                                    boolean cached = storageReadable && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached if its file exists;
                                    // otherwise it goes back to NONE.
                                    boolean cached = storageReadable && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requeued only when storage is writable. PLAYING
                                // or STREAMING entries that are not the service's current item
                                // become STOPPED.
                                if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Live and non-cacheable items stay QUEUED without a new
                                    // request.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!currentPlaylist || !isPlaying) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updateList = true;
                                        }
                                    }
                                }
                            }
                            // The current item then takes PLAYING, STREAMING or PAUSED from the
                            // service, overwriting any state set above.
                            if (currentPlaylist && isPlaying) {
                                // Neither playing nor paused, for example stopped, leaves the
                                // entry as the steps above set it.
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.audioCacheService.setItemStatus(uri, newState);
                                    updateList = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file reconciliation runs. Unchanged entries leave
                    // through continue, so updateList stays false for them.
                    int count = owner.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isQueued(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = storageReadable && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        // A file that still exists needs no change, so the row is
                                        // skipped.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageReadable && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                // Reached only after a flag or status change, so updateList turns
                                // true exactly when something was written.
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Boxed because the task is declared raw with Object results; onPostExecute casts it
            // back.
            return new Boolean(updateList);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // Skipped after cancel, and onStop cancels the task.
            if (!isCancelled() && updateList && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter once and later swaps its playlist, then scrolls back to the saved
     * listIndex. Auto-play starts only when the service is stopped, or paused on a different
     * playlist, so a paused track of this list is not restarted. The request is consumed either
     * way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // This activity is passed in three roles: as the context and as both listener
            // interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio321989));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 before any savePlaybackState, so the first start scrolls to the top.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
        if ((playlist != null) && (audioService != null)) {
            boolean cancelAutoPlay = false;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this very playlist fails both parts, so its track
                // stays paused; a service paused on another playlist, or stopped, starts the
                // requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                cancelAutoPlay = true;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                cancelAutoPlay = true;
            }
            if (cancelAutoPlay) autoPlayPending = false;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the controls background alone, but textColor is still applied, where -1 means
        // the toolbar theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and canWriteSettings() is checked again instead. On success the
     * stored action is replayed, which may still stop to ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both parts of the pair must still be set; a pair cleared by a declined dialog
                // replays nothing.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the group and track index, then opens the system write-settings screen for this
     * package on the positive button. Declining or cancelling drops the pending pair, so a later
     * onActivityResult(50) has nothing to replay.
     */
    private void requestWriteSettingsPermission(final int pendingRequest, int index) {
        pendingRequestCode = pendingRequest;
        pendingItemIndex = index;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app419979"));
                        // Request code 50 is what onActivityResult checks before replaying the
                        // pending step.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * requestCode is the context menu group from setRingtoneWithPermission. Groups 1 and 2 map to
     * types 1 and 2, and group 3 maps to 4. The pending pair is cleared after every result,
     * including a denial or an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as for an interrupted request, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's playlist and keep shuffle and repeat
            // from preferences. updateService is decided against the playlist before replacement:
            // the service gets the new list only if it has none or was on the old one.
            if ("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio321989_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistView, so the rows open on the
                    // index and state taken from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved straight back.
                    savePlaylist();
                    // audioService is non-null whenever updateService is true, by the check above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isProgressTrackingEnabled();
                    // Runs after the service has the list, so the controls show this playlist at
                    // once.
                    refreshPlaybackUi();
                    isProgressLoggingEnabled();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that finds nothing falls back to expanding from the track resources.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio321989_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                // The refresh indicator stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Of the error statuses, only ERROR_EXPANDING changes the UI. An unknown
                    // status name throws from valueOf.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
            // A track-info lookup that waited for the playlist starts now.
            if (playlist != null && pendingItem != null && currentTask == null) {
                showDialog(3);
            }
        }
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

    @Override
    public void onDelayedAdLoad() {
        // Runs the base behavior, then loads into the same container as onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        // audio_main must hold R.id.recycler; the controls stub and the ad container are optional,
        // as their lookups are null-checked.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps onStart from binding twice while a bind is pending; onStop resets
        // it after an unbind. Receivers are registered once per start and removed in onStop.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("net.mivorio.dev341420.app419979.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running, and the connection
                // arrives in playlistConnection.
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The download cache serves the download entries of the rows' menus.
        if (!cacheBound) {
            // The connection arrives in cacheConnection, which starts a CacheSyncTask.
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
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app419979.Audio321989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Shows whatever the service did while the activity was hidden.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return, an expandable playlist is refreshed by its stored status. EXPANDED triggers a
        // new expansion, and SAVED triggers a load that accepts a file up to one day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio321989_PlaylistManager.readStatus(this);
            // Any other stored status leaves the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
