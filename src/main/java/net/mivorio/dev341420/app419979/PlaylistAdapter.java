/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. A row shows the
 * track's title and description, a playing or paused mark on the current track, and a download
 * state read from the shared cache index. A local broadcast from the cache service redraws all
 * rows. Taps go to the ItemClickListener; on long press the download entries come first, then the
 * screen's ContextMenuListener adds its own. The adapter listens for broadcasts only while
 * attached to a RecyclerView.
 */
package net.mivorio.dev341420.app419979;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title, description, the playing or paused mark of the
 * current track and the download state. A tap plays the row; a long press opens the row's menu,
 * whose download entries (groups 11-19) are added here before the screen adds its own. Item ids
 * of the menu entries are row positions.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The download index that every audio screen works with. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows and adds no menu entries.
     */
    private Playlist playlist;

    /** Redraws the rows when a download changes state and when the saved index is loaded. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state change can touch any row, so all rows are redrawn.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, or null when there is none at the position. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Registered on attach and removed on detach, so the receiver lives only as long as the
        // adapter is shown.
        IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app419979.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("net.mivorio.dev341420.app419979.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a row that has moved reports where it is
                // now; for a row being removed it is RecyclerView.NO_POSITION.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // Download entries are added first, so they head the menu before the screen's own.
                addDownloadEntries(menu, position);
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        // Only called for positions below getItemCount(), which is 0 without a playlist, so
        // playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        show(holder.description, item.description);

        String playState = null;
        if (playlist.isCurrentIndex(position)) {
            // Preparing counts as playing, so the mark appears as soon as a track starts loading.
            if (playlist.playbackState == AudioService.PlaybackState.Playing
                    || playlist.playbackState == AudioService.PlaybackState.Preparing) {
                playState = context.getString(R.string.row_playing);
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                playState = context.getString(R.string.row_paused);
            }
        }
        show(holder.playState, playState);
        show(holder.cacheState, cacheStateText(getCacheItem(item.uri)));
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty field takes no space in the row.
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static CacheItem getCacheItem(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // Until the index is loaded there is no map, so an empty CacheItem is used instead, and
        // the LOADED broadcast redraws the rows once it arrives.
        return map != null ? map.getItem(uri) : CacheItem.empty();
    }

    private String cacheStateText(CacheItem cacheItem) {
        // A finished download wins over whatever state the item records.
        if (cacheItem.cached) {
            return context.getString(R.string.cache_downloaded);
        }
        switch (cacheItem.state) {
            case QUEUED:
                return context.getString(R.string.cache_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_downloading);
            case CANCELLED:
                return context.getString(R.string.cache_cancelled);
            case ERROR:
                return context.getString(R.string.cache_error);
            // Other states show nothing.
            default:
                return null;
        }
    }

    /**
     * The download entries that fit the row: only tracks that can be downloaded and are not live
     * get them, by their download state, and the current track gets pause and stop.
     */
    private void addDownloadEntries(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A missing row, an item that cannot be cached or a live stream gets no download entries.
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item.uri);
        if (cacheItem.cached) {
            // The group says which action was chosen and the item id says which row: pausing row 4
            // arrives as group 16, item id 4.
            menu.add(15, position, 0, R.string.audio_context_menu_play_download);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            // While queued or downloading, the only choice is to cancel.
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            // Not downloaded, or after a cancel or an error: play directly, download then play, or
            // queue the download.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
        }
        // Pause shows while Playing and resume while Paused; Preparing gets neither, but every
        // state except Stopped gets stop.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                menu.add(16, position, 0, R.string.audio_context_menu_resume);
            }
            if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    /**
     * The four text views are looked up once per row and reused on every bind.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final TextView playState;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playState = row.findViewById(R.id.row_play_state);
            cacheState = row.findViewById(R.id.row_cache_state);
        }
    }
}
