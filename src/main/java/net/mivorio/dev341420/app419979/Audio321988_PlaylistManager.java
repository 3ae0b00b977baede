/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, which handles
 * one intent at a time. Each step's outcome is written to a shared-preferences status, so the
 * static helpers can report progress to any component, and is announced through local broadcasts.
 * A load reads a file through Playlist.PlaylistLoader, rejects it if too old, and publishes it in
 * the static currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources
 * and may then save it. A cancel is seen in onStartCommand on the main thread and sets volatile
 * flags that the worker checks once its current step returns.
 */
package net.mivorio.dev341420.app419979;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321988_PlaylistManager extends IntentService {
   /**
    * Every action and broadcast name below starts with this prefix. The extra names use a
    * different prefix.
    */
   private static final String PREFIX = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.";
   /**
    * Preferences file holding the single "STATUS" key, which setStatus writes and getStatus reads.
    */
   private static final String PREFS_NAME = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager";
   private static final String ACTION_LOAD = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.action.CANCEL";
   private static final String EXTRA_FILENAME = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_STATUS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app419979.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app419979.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app419979.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "net.mivorio.dev341420.app419979.Audio321988.PlaylistManager.broadcast.ERROR";
   /**
    * Shared by every instance of the service and by callers of getPlaylist and setPlaylist. It is
    * replaced by a successful load or expand and is read by ACTION_EXPAND and ACTION_SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * These fields are volatile because the worker thread assigns them while onStartCommand and
    * onDestroy read or change them on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   public Audio321988_PlaylistManager() {
      super("Audio321988_PlaylistManager");
   }

   /**
    * A max age of 0 makes loadPlaylist accept a playlist of any age. Without this extra,
    * onHandleIntent would default to one day.
    */
   static Intent newLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio321988_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public static String getActionPrefix() {
      return PREFIX;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale or has no file. Only the stale,
    * missing-file and I/O-error cases set a status here; the other cases leave it to
    * onHandleIntent.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Holds the current time first; subtracting the loader's timestamp after the load
            // turns it into the playlist's age.
            long elapsed = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               return null;
            }

            // For example, with a max age of 86400000 and a timestamp 90000000 ms in the past,
            // elapsed is 90000000, so the playlist is STALE. A timestamp in the future gives a
            // negative age, which is also STALE.
            elapsed -= this.loader.timestamp;
            // a maximum age of zero or less accepts a playlist of any age
            if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The status is set to FRESH before AudioService is told about the playlist, so
            // anything that getStatus reads during that call already sees FRESH.
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN if the key was never written. valueOf throws IllegalArgumentException if the
    * stored text is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences;
      if((preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * The current status name goes in every error broadcast, so receivers can tell which step ended
    * it. The file name and playlist id are added only when known.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent;
      (intent = new Intent()).setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Lets other code put a playlist in place before sending ACTION_EXPAND or ACTION_SAVE, since
    * both read currentPlaylist.
    */
   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name skips the save and falls through to
      // ERROR_SAVING with an error broadcast.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent;
            (intent = new Intent()).setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
            // Returning here keeps a successful save from reaching the error path below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The in-memory field is updated first. commit writes synchronously, so a getStatus call made
    * after this returns sees the new value; the blocking write runs on the worker thread in the
    * actions that call it.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences;
      if((preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null) {
         SharedPreferences.Editor editor;
         if((editor = preferences.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not cancelled while saving, so a save in progress still finishes when the
      // service is destroyed.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the sender did not supply a max age.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Intent result;
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Any one of the service flag, the loader or the expander being cancelled turns the
            // result into CANCELLED_LOADING. The cancelled flag is never cleared on this instance.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(playlist != null) {
                  (result = new Intent()).setAction(BROADCAST_PLAYLIST_LOADED);
                  result.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  result.putExtra(EXTRA_FILENAME, fileName);
                  result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcastManager.sendBroadcast(result);
                  return;
               }

               (result = new Intent()).setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               result.addCategory(Intent.CATEGORY_DEFAULT);
               result.putExtra(EXTRA_STATUS, this.status.name());
               result.putExtra(EXTRA_FILENAME, fileName);
               this.broadcastManager.sendBroadcast(result);
               return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if(ACTION_EXPAND.equals(action)) {
            int saveAfterExpanding = 0;
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this check because "".equals(null) is false. If saving
               // was requested, savePlaylist then rejects the null name with ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                  saveAfterExpanding = 1;
               }

               Playlist expanded;
               // A cancel that arrived before the expansion started ends the request without
               // building anything.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if(playlist != null) {
                  Resources resources;
                  if((resources = this.getResources()) != null) {
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if(this.expander != null) {
                        // A missing extra leaves a resource id of 0. getStringArray throws
                        // Resources.NotFoundException for it, and nothing here catches that.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The playlist's metadata is copied into the expander so the built
                        // playlist keeps it alongside the new tracks.
                        this.expander.author = playlist.author;
                        this.expander.image = playlist.image;
                        this.expander.description = playlist.description;
                        this.expander.link = playlist.link;
                        this.expander.ownerClassName = playlist.ownerClassName;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // This is checked again after expand returns, because onStartCommand or onDestroy
               // may call cancel() on the main thread while the expansion is running.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               Intent result;
               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // EXPANDED is stored before AudioService and the broadcast receivers learn of
                  // the new playlist, and currentPlaylist is replaced before the broadcast is
                  // sent.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     (result = new Intent()).setAction(BROADCAST_PLAYLIST_EXPANDED);
                     result.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                     this.broadcastManager.sendBroadcast(result);
                  }

                  // If saving was requested, the status moves on from EXPANDED to SAVING and then
                  // SAVED or ERROR_SAVING. An extra PLAYLIST_SAVED or ERROR broadcast follows the
                  // EXPANDED one.
                  if(saveAfterExpanding != 0) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // With no current playlist there is nothing to expand, so the error broadcast carries
            // neither a file name nor a playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVING is set here and set again inside savePlaylist. A null currentPlaylist ends in
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
         }

         if(ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any pending or running loader
            // or expander that was not already cancelled, except a loader while the status is
            // SAVING.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
