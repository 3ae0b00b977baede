/*
 * Runs one MediaPlayer at a time on the main thread. Every command ends in playCurrent, which
 * releases the old player, picks the source and prepares it asynchronously; onPrepared then starts
 * it. State changes go through setState, which mirrors the state into the shared Playlist,
 * broadcasts it and starts the once-a-second position ticks. A PLAY for a playlist the service
 * does not hold waits in requestedPlaylistId until a manager's static hook offers that playlist
 * through the static instance. stop tears everything down and ends the service.
 */
package net.mivorio.dev341420.app419979;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist, which it shares with the screens: a screen hands its playlist
 * over with setPlaylist and sends the commands as started intents, so playback goes on after the
 * screen unbinds. The service tells of its state through local broadcasts and, while a track is
 * on, a notification that opens the playlist's screen. A bundled track is read from the assets
 * (folder/uri), a downloaded one from its cached copy, any other from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Stored and sent by name: the names are used exactly as written. */
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts share these prefixes; the screens get the action names
     * through the getters below, so the strings match on both sides.
     */
    private static final String ACTION = "net.mivorio.dev341420.app419979.audio.action.";
    private static final String BROADCAST = "net.mivorio.dev341420.app419979.broadcast.";
    private static final String EXTRA = "net.mivorio.dev341420.app419979.extra.";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    /** The cache index that tells which tracks have a downloaded copy. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";
    private static final int PROGRESS_INTERVAL_MILLIS = 1000;

    /** The running service, which the managers' static hooks reach from their worker thread. */
    private static volatile AudioService instance;

    /** Where the next track starts, in ms; the screens reset it to 0 before each command. */
    public int startPosition;

    /**
     * Bound to the main looper, so the work that offer posts from a manager's worker thread runs
     * on the same thread as the commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while playing, so a pause, stop or new preparation ends
            // the loop without removeCallbacks.
            if (isPlaying()) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoPlay;
    private int playerType;
    /** A PLAY for a playlist that is not loaded yet: its id and track, until the load ends. */
    private String requestedPlaylistId;
    private int requestedIndex;

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist, whether or
     * not the service runs. A PLAY that waits for this playlist plays it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** Called by a playlist manager on its worker thread with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * The check runs in the posted block on the main thread, where requestedPlaylistId and the
     * player are handled; a playlist with another id, or one too short for the requested index, is
     * ignored and the request keeps waiting.
     */
    private static void offer(final Playlist offered) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(() -> {
                if (service.requestedPlaylistId != null && service.requestedPlaylistId.equals(offered.id)
                        && offered.isValidIndex(service.requestedIndex)) {
                    // Cleared before playing, so a later offer of the same playlist, such as its
                    // expansion, does not start the track again.
                    service.requestedPlaylistId = null;
                    service.setPlaylist(offered);
                    service.play(service.requestedIndex);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so that offer can reach the running service; onDestroy clears it only if no
        // newer instance has replaced it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the player and removing pending ticks and posted offers leaves nothing to run
        // once the service is gone.
        release();
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Every bind gets the service, whatever the intent's action. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** The commands; START, the screens' bind intent, does nothing as a start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Keeps the previous player type when the intent carries none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 means no index was given; play treats it as resume or the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a named playlist that differs from the held one waits; no id, or the held
            // playlist's id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The download of a playlist that the service does not hold: its manager loads it
                // from its file and hands it to onPlaylistLoaded.
                requestedPlaylistId = playlistId;
                requestedIndex = index;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    // The manager is gone; the PLAY waits for the playlist to reach the player.
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // Not sticky: a killed service is not restarted unless commands are still pending.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index (-1: the first); a paused track of that index resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: paused on track 2, a PLAY with -1 or 2 resumes in place, while a PLAY with 3
        // prepares track 3 anew.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Math.max maps -1 to 0, the first track.
        playlist.setCurrentIndex(Math.max(index, 0));
        playCurrent();
    }

    /** Pauses a playing track and resumes a paused one. */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // Drops the notification together with the foreground state; the Stopped state has already
        // been broadcast.
        stopForeground(true);
        stopSelf();
    }

    /** Prepares the playlist's current track, which plays once prepared; none left stops. */
    private void playCurrent() {
        // Releasing first leaves at most one player, and it resets currentItem and streaming for
        // the new track.
        release();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            // Null when the playlist has nothing left to play, which ends playback and the
            // service.
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The map is only looked up here, never loaded: when AudioCacheService holds no map for
        // CACHE_FILE, a downloaded copy is ignored and the URL is streamed.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        File cached = cache != null ? cache.getCachedFile(item.uri) : null;
        try {
            // Sources are tried in this order: asset, then cached copy, then network; only the
            // network case sets streaming.
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cached != null) {
                player.setDataSource(cached.getPath());
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Prepares in the background; onPrepared or onError carries on once it ends.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        // The track and title broadcasts go out before Preparing, so the screens already know the
        // new track when the state changes.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
        // Called again for each track, so the notification with the same id is replaced and shows
        // the new title.
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(ownerIntent())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    /** Opens the playlist's screen, the owner that the screen named when it built the playlist. */
    private PendingIntent ownerIntent() {
        Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                .putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // each time.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Stops, then tells of the track that cannot be played, so the message stays on screen. */
    private void fail() {
        // The title is read before stop, because stop's release sets currentItem to null.
        String title = currentItem.title;
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, title)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The playlist carries the state too, so the screens' rows mark the track that plays.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == PlaybackState.Playing) {
            // Removing the tick first keeps a single loop when Playing is set again, for example
            // after a resume.
            handler.removeCallbacks(progress);
            handler.post(progress);
        }
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applied to every prepared track, so a nonzero value carries over to the next track until
        // a screen resets it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track by the playlist's repeat mode; after the last one, unless all repeat, stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED, unlike the MANUAL of a NEXT command, lets the playlist apply its repeat
        // mode; a null current item then makes playCurrent stop.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service keeps this very instance; with autoPlay set, its current track plays. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay) {
            // Goes through play, so a paused track at the same index resumes instead of
            // restarting.
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes over the network: neither bundled nor downloaded. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track being played, paused or prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track; null when stopped. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : null;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        // Only a prepared player is asked; while preparing or stopped this answers -1.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported as defaults and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
