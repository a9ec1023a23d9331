/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Each stage records a PlaylistStatus both in a field and in shared preferences, so the static
 * helpers can report progress to any component holding a Context. Results go out as local
 * broadcasts carrying the filename, playlist id or status. The working playlist lives in a static
 * field that LOAD and EXPAND replace and that EXPAND and SAVE read, so EXPAND needs an earlier
 * LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the running loader and builder.
 */
package com.syvivel.adekberjilbabungu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522060_PlaylistManager
  extends IntentService
{
  /**
   * Storage used by the latest load or save. It is volatile because onStartCommand and onDestroy
   * mark it cancelled from the main thread while the worker thread uses it.
   */
  private volatile Playlist.Storage loader;
  private volatile Playlist.Builder expander;
  /**
   * Set by CANCEL and never cleared in this class, so every later intent this instance handles
   * sees it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by all service instances and outlives any one of them.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status. broadcastError and the not-loaded broadcast report it, so
   * it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  
  public Audio522060_PlaylistManager()
  {
    super("Audio522060_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra gets
   * the 24-hour default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.LOAD", null, context, Audio522060_PlaylistManager.class);
    intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when loading is cancelled or fails, when the saved playlist is stale, or when the
   * file is missing or unreadable. Only a fresh playlist is returned, and the service is told
   * about it.
   */
  private Playlist loadPlaylist(String filename, long maxMilliseconds)
  {
    Playlist playlist = null;
    loader = new Playlist.Storage();
    PlaylistStatus newStatus;
    if (loader != null) {
      try
      {
        // The time is taken before loading, so age is measured from when the load began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (loader.state != Playlist.Storage.State.FAILED))
        {
          long age = now - loader.timestamp;
          // Example: with a max of 86400000 ms and a timestamp 25 hours old, the age is 90000000
          // ms, so the result is STALE and null is returned. A timestamp in the future, giving a
          // negative age, is stale too.
          if ((maxMilliseconds > 0L) && ((age < 0L) || (age > maxMilliseconds)))
          {
            newStatus = PlaylistStatus.STALE;
            setStatus(newStatus);
          }
          else
          {
            playlist = new Playlist(loader, this, (byte) 0);
            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            
            AudioService.notifyPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      }
      catch (IOException err)
      {
        err.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);
      }
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException for
   * a stored name that is not a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.example.adekberjilbabungu.Audio522060.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.example.adekberjilbabungu.Audio522060.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.example.adekberjilbabungu.Audio522060.PlaylistManager", MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null)
    {
      editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Needs a playlist and a non-empty filename; otherwise it falls through to ERROR_SAVING and an
   * error broadcast. The file is written in app-private storage with MODE_PRIVATE, replacing any
   * earlier contents.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Storage(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.state = Playlist.Storage.State.SAVING;
        DataOutputStream dos = null;
        try
        {
          dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          loader.write(dos);
          loader.state = Playlist.Storage.State.DONE;
        }
        catch (IOException err)
        {
          loader.state = Playlist.Storage.State.FAILED;
          // After marking the storage FAILED, the error is rethrown to the outer catch, so the
          // code ends in ERROR_SAVING and the error broadcast.
          throw err;
        }
        finally
        {
          // Close sits in its own finally, so it still runs if flush throws.
          if (dos != null)
          {
            try
            {
              dos.flush();
            }
            finally
            {
              dos.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        // Returning here skips the error tail below, which only failed or rejected saves reach.
        return;
      }
      catch (IOException err)
      {
        err.printStackTrace();
      }
    }
    PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
    setStatus(newStatus);
    broadcastError(filename, null);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * The status-check helpers read the stored status rather than the field, so callers need no
   * reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save that is in progress is left alone. Otherwise a loader still loading or saving is
    // marked cancelled, and a pending or running builder is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (
        (loader.state == Playlist.Storage.State.LOADING) || (loader.state == Playlist.Storage.State.SAVING))) {
        loader.state = Playlist.Storage.State.CANCELLED;
      }
    }
    if ((expander != null) && (
      (expander.state == Playlist.Builder.State.PENDING) || (expander.state == Playlist.Builder.State.RUNNING))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME");
        // Without the extra, playlists older than 24 hours (86400000 ms) count as stale.
        long maxAgeMilliseconds = intent.getLongExtra("com.example.adekberjilbabungu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        PlaylistStatus newStatus;
        if ((filename == null) || ("".equals(filename)))
        {
          newStatus = PlaylistStatus.ERROR_LOADING;
          setStatus(newStatus);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked after the load and wins even when a playlist was read.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            newStatus = PlaylistStatus.CANCELLED_LOADING;
            setStatus(newStatus);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent newIntent = new Intent();
              newIntent.setAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_LOADED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              
              // The static playlist is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist get the new one.
              currentPlaylist = playlist;
              
              newIntent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", filename);
              newIntent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(newIntent);
            }
          }
          else
          {
            Intent newIntent = new Intent();
            newIntent.setAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            newIntent.addCategory("android.intent.category.DEFAULT");
            newIntent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.STATUS", status.name());
            newIntent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(newIntent);
          }
        }
      }
      else if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.EXPAND".equals(action))
      {
        android.content.res.Resources res = null;
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        String playlistId = null;
        // Expansion starts from the current playlist. Without one, the result is ERROR_EXPANDING
        // with neither filename nor id.
        Playlist newPlaylist = currentPlaylist;
        if (newPlaylist != null)
        {
          playlistId = newPlaylist.id;
          PlaylistStatus status = null;
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          String filename = null;
          boolean saveAfterExpanding = false;
          
          // A missing resource id stays 0, which getStringArray rejects with
          // Resources.NotFoundException.
          filesResId = intent.getIntExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.example.adekberjilbabungu.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.example.adekberjilbabungu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.example.adekberjilbabungu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME");
          // Saving needs the extra to be true and the filename not empty. A null filename passes
          // this check, and savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.example.adekberjilbabungu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled)
          {
            status = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(status);
            broadcastError(null, newPlaylist.id);
          }
          else if (newPlaylist != null)
          {
            res = getResources();
            if (res != null)
            {
              // The builder gets the current id and title, and below copies source, track type,
              // base path and options, so the expanded playlist keeps them and adds the tracks
              // from the four resource arrays.
              expander = new Playlist.Builder(newPlaylist.id, newPlaylist.title);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.source = newPlaylist.source;
                expander.trackType = newPlaylist.trackType;
                expander.basePath = newPlaylist.basePath;
                expander.options = newPlaylist.options;
                
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation of the builder wins over any playlist it produced.
          if ((expander != null) && (expander.isCancelled()))
          {
            status = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(status);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            status = PlaylistStatus.EXPANDED;
            setStatus(status);
            // The service is told about the expanded playlist
            AudioService.notifyPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent newIntent = new Intent();
              newIntent.setAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              newIntent.addCategory("android.intent.category.DEFAULT");
              
              // The expanded playlist becomes current before the broadcast and before the optional
              // save, which writes this same playlist.
              currentPlaylist = playlist;
              
              newIntent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(newIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else if (!cancelled)
          {
            status = PlaylistStatus.ERROR_EXPANDING;
            setStatus(status);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          status = PlaylistStatus.ERROR_EXPANDING;
          setStatus(status);
          broadcastError(null, null);
        }
      }
      else if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current. A null playlist or filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
    // still running on the worker thread. stopSelf then leads to onDestroy. The CANCEL intent is
    // still passed to super and queued, and onHandleIntent does nothing with it.
    if ((intent != null) && ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Storage.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
