/*
 * Shows an audio playlist in a RecyclerView and controls playback through an AudioService and an
 * AudioCacheService. Both services are bound in onStart and unbound in onStop. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * by Audio321988_PlaylistManager, whose broadcasts come back through PlaylistManagerReceiver.
 * Player state reaches the activity as local broadcasts and drives the seek bar, the time texts,
 * the title and the play/pause buttons. Row context menus start playback, cache actions, sharing,
 * track-info lookups and ringtone setting behind settings and storage permission prompts. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the activity's playlist and
 * the service's playlist.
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
 * Listens for clicks on the player control buttons, and for row clicks and row context menus from
 * PlaylistAdapter. All three listener roles are this activity, which refreshPlaylistAdapter passes
 * to the adapter.
 */
public class Audio321988 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Undoes what onStart set up: both service bindings and all three local receivers. It also
     * saves an expandable playlist and cancels the cache check. View references are dropped so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is still saving or expanding. An expansion saves by
        // itself, because expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio321988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache check reads activity fields in the background, so it is cancelled before the
        // services it uses are unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // serviceBinding is set as soon as bindService is called in onStart or playTrack, so a
        // binding whose connection has not arrived yet is also released here.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled, so the null checks in onStart register a fresh
        // one on the next start.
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
        // With seekBar null, progressUpdater stops touching the bar and does not post itself
        // again. setTrackTitle and refreshPlayerUi find both views anew later.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshInProgress, so a pending spinner is not carried into the next menu
        // build.
        stopRefreshProgress();
    }
    /**
     * Saves everything needed to bring the track-info dialogs back after recreation. onCreate
     * reads these same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null trackInfoItem means a lookup was still running. onCreate treats it as a
        // dialog to show again.
        if (trackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view. onPrepareDialog later posts a
        // scrollTo to this offset.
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
        // Stored under this key and read back into refreshInProgress, so onCreateOptionsMenu can
        // start the spinner once the refresh item exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Stores the list scroll position and playback state on every pause, so refreshPlaylistAdapter
     * can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    /**
     * Runs each time a managed dialog is about to be shown. It either fills the info dialog from
     * the trackInfo fields or starts a lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream details, description) follows one rule:
        // heading, divider and text are shown with the value when it is non-empty, and all three
        // are GONE when it is null or empty.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the placeholder string instead of a blank line.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Only showTrackInfo fills trackInfoShoutcast with stream details. A file lookup
                // sets it to null, so this section is hidden for files.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is restored only inside this branch, so a dialog without
                // a description always opens at the top.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Before layout the ScrollView has no content height, and scrollTo would
                        // have no room to move.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (null != audioItem) {
                // Live streams are queried for stream status. Other items get file metadata,
                // either from an asset descriptor or from their uri.
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl skips the query and shows only
                    // the playlist details.
                    if (differsFromLastBad(audioItem.uri)) {
                        // trackInfoItem stays set while the task runs, so onSaveInstanceState
                        // saves it and a recreated activity starts the lookup again.
                        trackInfoItem = audioItem;
                        // The listener is not told which task delivers, so it keeps its own.
                        final TrackInfoTask[] task = new TrackInfoTask[1];
                        StreamInfoListener callback = new StreamInfoListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A cancel sets trackInfoTask to null, and a newer request
                                // replaces it. Either way this comparison fails and the late
                                // result is dropped.
                                if (trackInfoTask == task[0]) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = task[0] = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // StreamInfo.empty() sends showTrackInfo down its plain branch: the item's
                        // title and description with empty stream details.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // The listener is not told which task delivers, so it keeps its own.
                    final TrackInfoTask[] task = new TrackInfoTask[1];
                    // Unlike the stream path, this callback fills the dialog fields itself and
                    // shows the info dialog directly.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            if (trackInfoTask != task[0]) {
                                return;
                            }
                            // Metadata that could not be read falls back to the item's own title
                            // and description.
                            if (metadata == null) {
                                showTrackInfo(audioItem, StreamInfo.empty());
                                return;
                            }
                            // The task and item are cleared before showing, so a later save does
                            // not start the lookup again.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = metadata.title;
                            trackInfoAlbum = metadata.album;
                            trackInfoArtist = metadata.artist;
                            trackInfoYear = metadata.year;
                            // File metadata has no stream details or description, so those
                            // sections are hidden, and the new dialog opens scrolled to the top.
                            trackInfoShoutcast = null;
                            trackInfoDescription = null;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // removeDialog discards the managed progress dialog instead of hiding
                            // it, so the activity does not restore it on recreation. Only the
                            // saved fields decide what reappears.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    // Assets are opened from the playlist's folder, so the playlist must already
                    // be loaded.
                    if (audioItem.isAsset()) {
                        // The asset's folder comes from the playlist. After a restart it may still
                        // be loading; the loaded playlist shows this dialog again.
                        if (playlist == null) {
                            return;
                        }
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = task[0] = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            // With folder "tracks" and uri "a.mp3" the path is "tracks/a.mp3". A
                            // null or empty folder leaves just "a.mp3".
                            String filePath = ((folder == null) || ("".equals(folder))) ? fileName
                                    : (folder + "/" + fileName);
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, and the catch below handles that case.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            // The lookup state is cleared at once. The dialog swap is posted, so
                            // it runs after the current showDialog call has finished.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Audio321988.DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        trackInfoTask = task[0] = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next turn of the
                // message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Audio321988.DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
    /**
     * Sets up the controls and the list, restores the track-info state, then chooses a playlist
     * source. Three cases: an idle manager with an expandable list starts a load; a non-expandable
     * list is built here at once; a busy manager reports back through its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio321988_activity_title);
        // The stub is replaced by the music_controls layout. NO_ID lets the inflated root keep the
        // id from its own layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (null == musicControlsView) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are kept in fields, so updatePlayPauseButtons can switch their visibility
        // without looking them up again.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (null != previousButton) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicatorButton) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicatorButton) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        // The list's size does not depend on its contents, so setHasFixedSize lets RecyclerView
        // skip relayouts of the view itself when items change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appNameResId as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppNames.getNameResId(this);
        }
        // True when the info dialog was open or a lookup was pending before recreation. In that
        // case the playlist load below gets a maximum age of 0.
        boolean needTrackInfo;
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Brings back the title text shown before recreation. The title view is looked up
            // lazily.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A request is carried out once, in
            // onServiceConnected or refreshPlaylistAdapter, whichever finds both the playlist and
            // the service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is busy, its running job will deliver the playlist through
        // PlaylistManagerReceiver, so no second load is started.
        if (!Audio321988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio321988_track_types, R.array.Audio321988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, one day. It is 0 when a track-info dialog has
                // to come back after recreation.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the adapter can be filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio321988/playlist_662281_647135_321988";
                expander = expander.withResources(this, R.array.Audio321988_track_files, R.array.Audio321988_track_titles, R.array.Audio321988_track_descriptions, R.array.Audio321988_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start computes the flags here. After recreation they come from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio321988_track_types, R.array.Audio321988_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back. The receiver stops it when
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio321988_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the icon colors from the toolbar theme.
        applyToolbarTheme(-1);
    }
    /**
     * Builds the two managed dialogs. DIALOG_GETTING_TRACK_INFO is an indeterminate progress
     * dialog, and DIALOG_SHOW_TRACK_INFO uses a layout that onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling clears the pending item and cancels the task. Its callback would drop
                // the result anyway, since trackInfoTask becomes null.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoItem = null;
                        // removeDialog is called only when a task was running. Otherwise the
                        // cancelled dialog stays managed and is reused by the next showDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children. Both the OK button and cancelling
                // clear showingTrackInfo, so the dialog is not shown again after a restart.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
        }
        return super.onCreateDialog(id);
    }
    /**
     * Builds the options menu. The share item is pinned to the bar or removed. The refresh item is
     * kept only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that refreshItem is set.
            // startRefreshProgress then clears refreshInProgress.
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the superclass's own three-argument menu helper.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Loads the ad into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running lookup. Its callback would also drop the result, because trackInfoTask is
     * now null.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Runs the toolbar actions. An item not marked as handled is passed to the superclass, and its
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch(item.getItemId()) {
            // The list position is saved before the playlist is expanded again, so
            // refreshPlaylistAdapter can scroll back to the same row afterwards.
            case R.id.refresh: {
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The service's now-playing text wins whenever the service has a track, even from
            // another playlist. Otherwise the activity playlist's current item is used, and the
            // app name comes last.
            case R.id.share: {
                handled = true;
                String listeningText = "";
                // Example: now-playing text "Song" on a remote item with uri U gives the
                // listening_to text for "Song", then a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getListeningText builds the text from the item's title, artist, album, year
                    // and uri.
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningText = getListeningText(currentItem);
                }
                if (listeningText.length() == 0) {
                    String appName = AppNames.getName(this, appNameResId);
                    listeningText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            }
            // Stop goes to the service as an intent, and the service's STATE_CHANGED broadcast
            // updates the UI.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // handled stays false for both shuffle items, so the method's result comes from the
            // superclass, even though the mode has been changed.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Checks the submenu entry that matches the stored mode. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int id = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleState = shuffleMenu.findItem(id);
                if (shuffleState != null) {
                    shuffleState.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(currentRepeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatState = repeatMenu.findItem(id);
                if (repeatState != null) {
                    repeatState.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Brings an expandable playlist up to date when the activity returns from being stopped. Only
     * the EXPANDED and SAVED statuses start work.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad loader is reset before the playlist work starts.
            AdLoader.reset();
            PlaylistStatus status = Audio321988_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded with the same one-day maximum age that onCreate
                // uses.
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks that a non-configuration instance is being retained. onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Binds both services and registers the three local receivers, each once. onStop undoes all of
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind twice, and onStop still unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent serviceIntent = new Intent("net.mivorio.dev341420.app419979.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache serves the download entries of the rows' menus.
        if (!cacheBound) {
            // cacheBound becomes true only in onServiceConnected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver fields double as "already registered" markers. onStop clears them after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app419979.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev341420.app419979.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // audioService is cleared only in onDestroy, so after a restart this refresh still uses
        // the earlier service reference until the new connection arrives.
        refreshPlayerUi();
    }
    /**
     * Colors the controls bar with the toolbar swatch, then re-tints the icons with the swatch's
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, and then the bar's background is left unchanged.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Whether the parent activity can be reached is decided by the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio321988_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control buttons. Play, pause and stop always go to the service as intents.
     * Previous and next either go to the service or move the local playlist. Shuffle and repeat
     * cycle through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes the activity's playlist and starts at its current index, or at
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // A true result means audioService is non-null, so it is used directly here.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without the service, only the list's current mark moves and the rows are
                // redrawn. Nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch(currentRepeatMode){
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing, and only when the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's item id is the row position and its group id names the action, which
     * onContextItemSelected decodes. A position the playlist rejects gives no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) {
                return;
            }
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track-info entry is added only when the row has an item. Otherwise the
                // header falls back to a generic title.
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (allowRingtone && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Reads the row from the item id and the action from the group id. Every group listed here is
     * reported as handled, even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is the item id of entries that carry no row, and those go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        int groupId = item.getGroupId();
        boolean handled = false;
        switch (groupId) {
            case GROUP_PLAY:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track. Otherwise the tap does nothing.
            case GROUP_PAUSE: {
                handled = true;
                // Pause, stop and rewind act on the service only when it holds this playlist and
                // the row is the playlist's current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Resets a row to its start. For the current track this seeks the service to 0 and
            // also zeroes the cached download progress. Other rows only get their progress zeroed,
            // and only when the cache service is bound.
            case GROUP_WINDUP: {
                if (audioService != null && playlist != null) {
                    boolean restartPosition = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                        }
                        restartPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                        restartPosition = true;
                    }
                    // The rows are redrawn only when a reset happened, so their progress displays
                    // match.
                    if (restartPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored first, because showing the progress dialog runs
                        // onPrepareDialog, which starts the lookup for trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            }
            // Action codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. The
            // settings-write check comes first, then the storage check.
            case GROUP_SET_RINGTONE: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                handled = true;
                break;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                handled = true;
                break;
            }
            case GROUP_SET_ALARM_SOUND: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                handled = true;
                break;
            }
            case GROUP_SHARE: {
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String appName;
                            // getListeningText wraps its text in the listening_to string.
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                appName = AppNames.getName(this, appNameResId);
                                listeningText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            }
            // Downloads a cacheable, non-live item. The download carries a PendingIntent that
            // plays this row in AudioService once it is cached.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents whose
                        // intents differ only in extras are matched as the same one, and a
                        // separate code keeps them distinct.
                        int requestId = IdGenerator.nextId();
                        PendingIntent intentToLoadPlaylist;
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, the playlist id, the manager's
                        // action prefix, the title when there is one, and a nested PendingIntent
                        // that reloads the saved playlist.
                        Intent intentToLoadStream = new Intent("net.mivorio.dev341420.app419979.audio.action.PLAY", null, this, AudioService.class);
                        intentToLoadStream.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", position);
                        intentToLoadStream.putExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intentToLoadStream.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String prefix = Audio321988_PlaylistManager.getActionPrefix();
                        intentToLoadStream.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intentToLoadStream.putExtra("net.mivorio.dev341420.app419979.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio321988_PlaylistManager.newLoadIntent(this, "Audio321988_playlist.json");
                        int loadPlaylistRequestId = IdGenerator.nextId();
                        // Flags 0 keeps an existing matching PendingIntent unchanged. The fresh
                        // request code means none matches here.
                        intentToLoadPlaylist = PendingIntent.getService(this, loadPlaylistRequestId, loadPlaylistIntent, 0);
                        intentToLoadStream.putExtra("net.mivorio.dev341420.app419979.extra.PLAYLIST_LOAD_INTENT", intentToLoadPlaylist);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intentToLoadStream, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound, it is called directly. Otherwise a
                            // DOWNLOAD intent starts the service with the same uri, autoplay flag
                            // and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // This early return skips the analytics calls below.
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            }
            // Cancelling needs the bound cache service. With no binding the tap does nothing.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }
            // Queued downloads carry no play intent. The unbound path sends DOWNLOAD with AUTOPLAY
            // false.
            case GROUP_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev341420.app419979.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound and with a DELETE
            // intent otherwise.
            case GROUP_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteCachedIntent = new Intent("net.mivorio.dev341420.app419979.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCachedIntent.putExtra("net.mivorio.dev341420.app419979.extra.FROM_URI", audioItem.uri);
                            startService(deleteCachedIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Before API 23 (M) apps get no runtime check for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
     * lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
    /**
     * Remembers the action and row, then asks the user to grant settings write access in system
     * settings. requestId is the action code 1 to 3, and pendingItemIndex holds the row index.
     * Every path other than the positive button clears both.
     */
    private void handleWriteSettingsPermission(int requestId, int index) {
        pendingRequestCode = requestId;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app itself.
                        permissionIntent.setData(Uri.parse("package:net.mivorio.dev341420.app419979"));
                        // The user's answer arrives in onActivityResult under
                        // REQUEST_WRITE_SETTINGS_CODE. That code checks again and moves on to the
                        // storage step.
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_CODE);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }
    /**
     * Shows the info dialog for a stream or for an item whose metadata could not be read. The
     * fields come from the item and, when present, the stream status.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these at once drops any later callback from the same lookup, and stops a
        // restart from starting the lookup again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty marker is detected by comparing references with
                    // StreamInfo.empty(), so only that marker takes the plain branch.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = streamInfo.getStreamTitle();
                        // Example: item title "Radio" with stream title "News" gives "Radio", a
                        // blank line, then "News". An empty stream title leaves just "Radio".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online. The block below has five
                        // lines: status, current and unique listeners, peak, max and bitrate.
                        String onlineStatus = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + newLine +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Empty strings hide the artist, album and year sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    /**
     * The dialog ids are the values given to showDialog, onCreateDialog and onPrepareDialog. The
     * group ids mark context menu entries, and onContextItemSelected switches on them.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    final static int DIALOG_SHOW_TRACK_INFO = 2;
    final static int GROUP_PLAY = 14;
    final static int GROUP_PAUSE = 16;
    final static int GROUP_STOP = 17;
    final static int GROUP_WINDUP = 18;
    final static int GROUP_TRACK_INFO = 6;
    final static int GROUP_SHARE = 4;
    /**
     * These three group values equal the action codes 1 to 3 that the ringtone entries pass to
     * handleStoragePermission.
     */
    final static int GROUP_SET_RINGTONE = 1;
    final static int GROUP_SET_NOTIFICATION_SOUND = 2;
    final static int GROUP_SET_ALARM_SOUND = 3;
    final static int GROUP_DOWNLOAD = 11;
    final static int GROUP_CANCEL_DOWNLOAD = 13;
    final static int GROUP_QUEUE_DOWNLOAD = 12;
    final static int GROUP_DELETE_CACHED = 19;
    /**
     * The request code for the write-settings screen. onActivityResult checks for it.
     */
    private static int REQUEST_WRITE_SETTINGS_CODE = 50;
    private static boolean enabled = true;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * "no track" string.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    int appNameResId = -1;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be set while
     * unbound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Audio321988.CacheStatusTask cacheStatusTask;
    /**
     * The lookup whose result is still wanted. Callbacks compare their own task with this field,
     * and null means no result is accepted.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The item waiting for a lookup. It is non-null from the menu tap until the result is shown or
     * the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from bindService until the connection arrives or onStop unbinds, and it covers bindings
     * still on the way.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * The track asked for by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * The action code (1 to 3) and row waiting for a permission answer. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private boolean retainingInstance;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when a spinner was requested before the refresh menu item existed.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Whether the playlist goes through the manager's load, expand and save cycle, rather than
     * being built once from resources.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It may be the very object the service holds, after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private Toast toast = null;
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private int toolbarColor;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, and so bound to the looper of the thread that constructs it,
     * normally the main thread. Work posted to it runs in the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Receives the player binding. It takes the service from the binder, restarts the pause blink,
     * and lines up the playlists. It then carries out any pending auto-play and updates the
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            // serviceBinding is left set here. Both flags are cleared together in onStop.
            serviceBound = true;
            refreshPlayerUi();
            // A paused track of this playlist starts the time display blinking.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets the activity's playlist with
                // autoplay off. A service holding a different, non-empty playlist is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // For the same playlist, the service's instance is adopted, so its current
                    // index and state drive the list from now on.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // An explicit track from the intent wins over pendingAutoPlay. Both are cleared
                // after one try.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn here with the modes from preferences.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
        // Only the flag is cleared. audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache binding. It chooses the cache file and loads an earlier file if needed,
     * then starts the background check of each row's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            String fromFile = "Audio321988_cache.dat";
            audioCacheService.loadIfNotFound(fromFile);
            // Brings the download states of the rows in step with the files and the player.
            cacheStatusTask = new CacheStatusTask();
            // The task reads the playlist and both services through this reference, outside the UI
            // thread.
            cacheStatusTask.activity = Audio321988.this;
            cacheStatusTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };
    /**
     * Each run flips the current-time text between visible and invisible. stopBlinking leaves it
     * visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int newVisibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once a second while the service is playing. It stops
     * posting itself when playback stops or the seek bar is dropped, and refreshPlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1, which ProgressBar
                    // clamps to 0, and the text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String info = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(info);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * "Audio" lowercased plus the suffix gives "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }
    /**
     * False whenever the service or the playlist is missing. Otherwise isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }
    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds the uri for
     * remote items, and wraps the result in the listening_to string. The wrapped string is
     * returned even when the inner text is empty.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";
        // An item with no title uses its uri alone and gets none of the parenthesised details.
        if (audioItem == null || audioItem.title == null || audioItem.title.length() <= 0) {
            if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningText = audioItem.uri;
            }
        } else {
            listeningText = audioItem.title;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            // Example: title "Song" with album "B" and year "1999" but no artist gives "Song (B,
            // 1999)". With none of the three, just "Song".
            if (hasArtist || hasAlbum || hasYear) {
                listeningText += " (";
                if (hasArtist) {
                    listeningText += audioItem.artist;
                    if (hasAlbum) {
                        listeningText += ", " + audioItem.album;
                        if (hasYear) {
                            listeningText += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        listeningText += ", " + audioItem.year;
                    }
                } else if (hasAlbum) {
                    listeningText += audioItem.album;
                    if (hasYear) {
                        listeningText += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    listeningText += audioItem.year;
                }
                listeningText += ")";
            }
            // Remote items also get their uri appended after a space.
            if (audioItem.isRemote() == true) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += audioItem.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }
    /**
     * The view is found once and kept. The setters below do nothing when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }
    private void setTotalTimeText(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }
    /**
     * statusText keeps the value even when the view is missing, so it is still saved and compared.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
    /**
     * The preference holds the enum's name and defaults to SEQUENTIAL. The playlist and service
     * fallbacks apply only when no preferences object is available, since valueOf never returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = preferences.getString(PREF_SHUFFLE_MODE, defaultValue);
            // valueOf throws IllegalArgumentException for a stored name that is not a constant of
            // the enum.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Same lookup as getShuffleMode: the stored name first, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeName = preferences.getString(PREF_REPEAT_MODE, defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Marks the row as current, then plays it through the service. It needs both an item at that
     * adapter position and a service reference, and otherwise nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, which shows the same playlist. A missing adapter
        // means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev341420.app419979.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so the next refresh finds it again and shows the new
            // track's text.
            trackTitleView = null;
            // When not bound, the play intent itself is used to bind. onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    /**
     * Turns the player's local broadcasts into UI changes. Nothing happens unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev341420.app419979.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app419979.extra.PLAYER_TYPE", 0);
                // The state extra holds the enum's name. valueOf rejects names that are not
                // constants of the enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Preparing shows the new title and the pause button, and resets the position
                    // display to the start.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the time display blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time and stops blinking. It clears a real title
                    // but leaves the "no track" placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // The rows are redrawn after every state change, so each row can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev341420.app419979.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes from SEEK_POSITION, in the same units as the bar.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("net.mivorio.dev341420.app419979.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    String timeData = TimeFormatter.format(newPosition);
                    setCurrentTimeText(timeData);
                }
            } else if ("net.mivorio.dev341420.app419979.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A new text that arrives while stopped
                // blanks the title unless the placeholder is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev341420.app419979.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev341420.app419979.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches none of the branches. Only ERROR puts its message into the
                // title.
                String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // Shows the refresh progress now, or remembers to show it once the refresh action exists
    private void startRefreshProgress() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
            pending = false;
        }
        refreshInProgress = pending;
    }
    /**
     * Removes the spinner, if the refresh item exists, and clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }
    /**
     * Takes results from the playlist manager. Loaded and expanded playlists replace the shown one
     * and are passed to the service. A playlist that did not load is expanded from scratch, and
     * errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the new list
                // when it has none, or when it held the list shown here until now.
                boolean setService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        setService = servicePlaylist.isSamePlaylist(playlist) ? true : false;
                    } else {
                        setService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through a static getter. The modes
                // stored in preferences override the file's own.
                Playlist loadedPlaylist = Audio321988_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Both callers assign the playlist field first, so syncLoadedPlaylist compares
                    // the service's list with the loaded one.
                    Audio321988.this.syncLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);
                    // A loaded playlist is saved again after the modes are applied.
                    savePlaylist();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so a fresh expansion is started. Its result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that there is no save here, because the
                // expansion was started with SAVE_AFTER_EXPANDING. The spinner is stopped here.
                boolean setService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        setService = servicePlaylist.isSamePlaylist(playlist) ? true : false;
                    } else {
                        setService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio321988_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio321988.this.syncLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // anything: it stops the spinner.
                String statusValue = intent.getStringExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
            // A track-info lookup that waited for the playlist starts now.
            if (playlist != null && trackInfoItem != null && trackInfoTask == null) {
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }
    /**
     * Receives the ringtone service's result broadcasts. Neither action changes the activity's
     * state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "net.mivorio.dev341420.app419979.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator and stores
     * the mode name with a synchronous commit. A toast appears only when a non-empty message is
     * given; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }
    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE. Then it redraws the list and the indicator and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is shuffled only when hasSameOrder reports that its order differs
        // from the local list's. This keeps a list that was just shuffled above from being
        // shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * SHUFFLE only changes the tint to the primary color and keeps the current image. Every other
     * mode resets the image and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint = secondaryIconColor;

            switch (mode) {
                case SHUFFLE: {
                    tint = primaryIconColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * One Toast is made once and reused, so repeated messages replace its text instead of stacking
     * new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Runs its checks in order: storage mounted, playlist present, valid row, not a live stream,
     * telephony for ringtones. The first check that fails shows a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("net.mivorio.dev341420.app419979.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names, and any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }
    /**
     * Remembers the action and row, then either runs the action at once or asks for storage
     * permission. The pending pair is cleared once the action runs or the user declines the
     * explanation.
     */
    private void handleStoragePermission(int action, int index) {
        pendingRequestCode = action;
        pendingItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When an explanation is due, the dialog comes first, and only its OK button requests
            // the permission.
            boolean shouldRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRequestPermission) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored action code is used as the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio321988.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // With no explanation due, the permission is requested straight away, with the
                // action code as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code runs
            // nothing but still clears the pending state.
            switch (action) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Request codes 1 to 3 are the actions from handleStoragePermission, and pendingItemIndex
     * holds the row index. An empty grantResults, as from an interrupted request, counts as
     * denied. Pending state is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Called when the user comes back from the write-settings screen. Once the permission is
     * granted the stored action continues with the storage step. Otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set, because the dialog's cancel paths reset them to
                // -1.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Asks the manager to load the saved playlist file, giving the maximum age. The result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.LOAD", null, Audio321988.this, Audio321988_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321988_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.SAVE", null, Audio321988.this, Audio321988_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321988_playlist.json");
        // The playlist goes to the manager through a static setter before the SAVE intent starts,
        // because the intent carries only the file name.
        Audio321988_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    /**
     * Starts a rebuild of the playlist in the manager and turns on the spinner. PLAYLIST_EXPANDED
     * or an expansion error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio321988_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio321988/playlist_662281_647135_321988";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander is built without withResources. The four resource array ids travel as
        // extras on the intent instead.
        Playlist newPlaylist = expander.build();
        Audio321988_PlaylistManager.setPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321988_track_files);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321988_track_titles);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321988_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321988_track_types);
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME", "Audio321988_playlist.json");
        // The manager saves the result itself, which is why the expanded branch of the receiver
        // does not call savePlaylist.
        intent.putExtra("net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    /**
     * color -1 means the icon color comes from the toolbar theme's text color. Any other value
     * is used as given. With no toolbar theme and -1, primaryIconColor keeps its previous value.
     * The secondary color is the toolbar theme's secondary text color when a theme exists and
     * equals the primary otherwise.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themeContext = ThemeUtils.getThemeContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColor(themeContext);
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themeContext = ThemeUtils.getThemeContext(this, toolbarThemeId);
            color = ThemeUtils.getSecondaryColor(themeContext, primaryIconColor);
            secondaryIconColor = color;
        }

        // The primary color goes on play, pause, previous, next, the title and both time texts.
        // The secondary color goes on the shuffle and repeat indicators, until their update
        // methods re-tint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }
    /**
     * Puts the playlist into the list and scrolls to the saved row. It then carries out a pending
     * auto-play if the service is already known.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls swap its playlist, so the list keeps its scroll
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio321988));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaylistState in the activity-private preferences, which are
        // separate from getPrefs' file.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service or playlist the auto-play flags stay set for onServiceConnected to
        // use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean set = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // autoPlayTrack is reset even when nothing plays, so it is tried once.
                if (audioService.isStopped() || (audioService.isPaused() && !set)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // pendingAutoPlay follows the same rule and starts at track 0.
                boolean set = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !set)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method ends without touching the flags.
                return;
            }
            pendingAutoPlay = false;
        }
    }
    /**
     * Redraws the controls from the service. When the service is missing or plays another
     * playlist, the controls show an idle state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state disables the bar, zeroes both times, shows the placeholder title and
            // stops blinking.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text is used only when there is no title view yet,
                    // no title, or just the placeholder, so a title already shown is not replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }
                    String info;
                    // A position or duration of -1 displays as "0:00". Example: 75 seconds is
                    // formatted by TimeFormatter for the current-time text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        info = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        info = "0:00";
                    }
                    setCurrentTimeText(info);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        info = TimeFormatter.format(duration);
                    } else {
                        info = "0:00";
                    }
                    setTotalTimeText(info);
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user count. They seek the service only while it still
                // plays this playlist, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String info = TimeFormatter.format(progress);
                            setCurrentTimeText(info);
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
    /**
     * Gives the service the loaded playlist while keeping its place in it. When the service's list
     * is a different version of the same playlist, the current track is found again in the loaded
     * list. A service holding some other playlist is left alone.
     */
    private void syncLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // The service's list is compared with the playlist field, which the callers have
                // already set to the loaded list.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded list, first
                    // as an item and then by uri.
                    int itemIndex = audioPlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = loadedPlaylist.indexOf(audioItem);
                            if (itemIndex == -1) {
                                itemIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // Example: the service has index -1 and its current item's uri sits at row 4
                    // of the loaded list, so row 4 becomes current. An index not found stays -1
                    // and is not applied.
                    if (loadedPlaylist.isValidIndex(itemIndex)) {
                        loadedPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The playback state is copied, so the rows of the new list show what the player
                // is doing.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // This handover also happens when the service had no playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * OFF shows the plain icon in the secondary color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint = secondaryIconColor;

            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryIconColor;
                    break;
                }
                // The last setColorFilter call replaces the colorPrimary filter set here, so
                // ALL_TRACKS appears in primaryIconColor.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(tint);
                    tint = primaryIconColor;
                    break;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the playback state name and the current track index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Does nothing until the time view has been found. Otherwise it stops the toggling and leaves
     * the view visible, so a stop during the hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True for any non-null value other than lastBadUrl. null never counts as new.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }
    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise the cache
     * service turns the path into the file location that is checked.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }
    /**
     * The shuffle and repeat preferences live in this named file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app419979.AudioActivity", MODE_PRIVATE);
    }
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    /**
     * The stored key names for the shuffle and repeat modes. The shuffle mode is stored under
     * PLAYLIST_MODE.
     */
    static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Read by differsFromLastBad and saved across recreation. Live streams whose uri equals it
     * skip the stream query.
     */
    volatile String lastBadUrl;

    // Brings the cache states of the playlist's items in line with the stored files and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute. All reads go through this reference from the background thread.
         */
        Audio321988 activity;

        /**
         * Walks the playlist and reconciles the cache service's records with the files on disk.
         * With the player bound it also records which row is playing. It returns whether any
         * record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With the cache turned off, every cached record counts as missing its file.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as the
                    // current item, so the current-row step below does not apply.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on every row, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Only rows that the cache service already tracks are reconciled.
                            if (activity.audioCacheService.isQueued(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a row flagged as cached whose file is gone loses the
                                // flag. A DOWNLOADED row that is not flagged gets the flag when
                                // its file exists, and goes back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, rows still marked QUEUED are queued
                                // again. Rows marked PLAYING or STREAMING that are not the current
                                // track become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other state leaves the row
                            // alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file reconciliation runs. Rows whose records
                    // already match their files are skipped.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isQueued(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
