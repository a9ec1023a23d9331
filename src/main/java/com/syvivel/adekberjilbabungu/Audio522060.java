/*
 * Lists a fixed set of audio tracks and controls their playback. The list is either built from
 * string-array resources or, for expandable playlists, loaded, expanded and saved by
 * Audio522060_PlaylistManager, which answers by broadcast. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop saves, unbinds and
 * unregisters. Each arriving Playlist gets the stored shuffle and repeat modes and is passed to
 * the service and the RecyclerView adapter, while service broadcasts drive the seek bar, times,
 * title and buttons. Long-press menus set system sounds after permission prompts, share tracks,
 * manage cached downloads or fetch track info in background tasks.
 */
package com.syvivel.adekberjilbabungu;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * The activity is the click listener for the control buttons and the track-click and context-menu
 * listener for the adapter, so all user input funnels into onClick, onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected. The playlist field is the list shown here.
 * The playback service may hold that same list or another one, and isPlaylistPlaying decides which
 * of the two the controls reflect.
 */
public class Audio522060 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Builds the text shared for one track and always passes it through the listening_to format
     * string. With a title, the non-empty artist, album and year follow in parentheses, separated
     * by commas, and URL tracks also get their uri. Example: title "Song", artist "Band", no album
     * and year "1999" give "Song (Band, 1999)", and a URL track then adds a space and its uri.
     * With no title the uri alone is used, and a null item or empty uri gives an empty inner text.
     */
    private String buildShareText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The opening parenthesis is written only when at least one of the three fields is
                // non-empty, so a title with no metadata stays bare, e.g. just "Song".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text = text + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                }
                // text is non-empty at this point because the title was, so the space separator is
                // always added before the uri.
                if (audioItem.isUrl()) {
                    text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                }
            } else {
                // Without a title the uri is the whole description, and both null and "" end up as
                // "".
                text = audioItem.uri;
                if ((text == null) || (text.length() <= 0)) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            }
        } else {
            text = "";
        }
        return getString(com.syvivel.adekberjilbabungu.R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm (3) once
     * WRITE_EXTERNAL_STORAGE is held. The type and track index are parked in pendingRequestCode
     * and pendingTrackIndex first, because the answer may come later through
     * onRequestPermissionsResult, which reads the index from there. When the permission is already
     * granted, the sound is set at once and both pending fields go back to -1.
     */
    private void checkRingtonePermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        // The request type doubles as the permission request code, which
        // onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before. A confirm dialog explains the need first, and
            // only its OK button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.syvivel.adekberjilbabungu.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any outcome other than asking for the permission drops the pending
                        // request.
                        switch (which) {
                            default:
                                Audio522060.this.pendingRequestCode = -1;
                                Audio522060.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio522060.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"}, Audio522060.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio522060.this.pendingRequestCode = -1;
                                Audio522060.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio522060.this.pendingRequestCode = -1;
                        Audio522060.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation is needed, so the request goes out straight away. The pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // The permission is already held. Types other than 1, 2 and 3 do nothing here but
            // still clear the pending state below.
            switch (type) {
                default:
                    break;
                case 3:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio522060_PlaylistManager to read the saved playlist file, forwarding maxAgeMillisecs
     * unchanged. onCreate passes 0 while track info is showing or being fetched and one day
     * otherwise; onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.LOAD", null, this, Audio522060_PlaylistManager.class);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", "Audio522060_playlist.json");
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Last step of a track-info request, called by the metadata task listeners and after an asset
     * fails to open. It clears trackInfoTask and pendingTrackItem at once, so onSaveInstanceState
     * stops saving a pending fetch. On the handler's thread it then closes the progress dialog
     * (3), fills the trackInfo fields and opens the info dialog (2), whose onPrepareDialog copies
     * those fields into views.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // Dialog changes are posted through the activity's handler, so they run on the thread
            // the activity was created on, whichever thread calls this method.
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio522060.this.removeDialog(3);
                    // StreamMetadata.empty() is compared by reference. It marks a failed or
                    // skipped fetch, in which case only the playlist title is shown.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // Example: item title "Morning Show" and stream title "Live Set" give
                            // "Morning Show", a blank line, then "Live Set", using two line
                            // separators.
                            Audio522060.this.trackInfoTitle = (item.title + separator + separator + info.getTitle());
                        } else {
                            Audio522060.this.trackInfoTitle = item.title;
                        }
                        // Only live-stream items get the statistics block, one entry per line:
                        // online or offline (online when status is non-zero), current and unique
                        // listeners, peak, max and bitrate. Other items get "", so onPrepareDialog
                        // hides that section.
                        Audio522060.this.trackInfoShoutcast = !item.type.isLiveStream() ? "" : (Audio522060.this.getString(info.status != 0 ? com.syvivel.adekberjilbabungu.R.string.metadata_status_online : com.syvivel.adekberjilbabungu.R.string.metadata_status_offline) + separator + Audio522060.this.getString(com.syvivel.adekberjilbabungu.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + Audio522060.this.getString(com.syvivel.adekberjilbabungu.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + Audio522060.this.getString(com.syvivel.adekberjilbabungu.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + Audio522060.this.getString(com.syvivel.adekberjilbabungu.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                    } else {
                        Audio522060.this.trackInfoTitle = item.title;
                        Audio522060.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those dialog sections stay
                    // hidden whatever the metadata holds.
                    Audio522060.this.trackInfoArtist = "";
                    Audio522060.this.trackInfoAlbum = "";
                    Audio522060.this.trackInfoYear = "";
                    Audio522060.this.trackInfoDescription = item.description;
                    Audio522060.this.trackInfoScrollY = 0;
                    Audio522060.this.showingTrackInfo = true;
                    // showDialog(2) calls onCreateDialog the first time and onPrepareDialog on
                    // every showing. showingTrackInfo, set just above, is what lets
                    // onPrepareDialog fill the views.
                    Audio522060.this.showDialog(2);
                    Audio522060.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE uses activeColor; SEQUENTIAL and any other value reset
     * the shuffle drawable and use inactiveColor. A layout without the indicator is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton localImageButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (shuffleMode) {
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(com.syvivel.adekberjilbabungu.R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(com.syvivel.adekberjilbabungu.R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // The drawable is left as it is here; only the tint marks shuffle as on.
                case SHUFFLE:
                    localImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the shown playlist and the service's playlist, then updates
     * the icon, stores the mode under PLAYLIST_MODE and toasts status when it is non-empty. When
     * shuffle is turned on, the shown playlist is shuffled first and its order copied to the
     * service playlist, so both walk the tracks in the same sequence.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist localPlaylist = null;
        if (this.audioService != null) {
            localPlaylist = this.audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean rebuilt = false;
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    Playlist navigateList = this.playlist;
                    // The order is copied only when its length matches the service's item count,
                    // or when the service list is null or empty. Otherwise the service list
                    // shuffles on its own. Example: a local order of 10 and 10 service items is
                    // copied; 10 against 12 falls back to localPlaylist.shuffle().
                    if ((navigateList != null) && (navigateList.order != null) && ((localPlaylist.items == null) || (localPlaylist.items.size() == 0) || (navigateList.order.size() == localPlaylist.items.size()))) {
                        localPlaylist.order = new ArrayList<>(navigateList.order);
                        rebuilt = true;
                    }
                }
                if (!rebuilt) {
                    localPlaylist.shuffle();
                }
            }

        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                // The enum constant name is stored and read back with valueOf in getShuffleMode,
                // so renaming a ShuffleMode constant makes an old stored value throw
                // IllegalArgumentException there. commit writes synchronously.
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                localEditor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Picks the repeat icon and tint. OFF and any other value show the plain repeat icon in
     * inactiveColor, ALL_TRACKS shows the same icon in activeColor, and ONE_TRACK shows the
     * repeat-one icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView localImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.indicator_repeat);
        if (localImageView != null) {
            switch (repeatMode) {
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(com.syvivel.adekberjilbabungu.R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(com.syvivel.adekberjilbabungu.R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(com.syvivel.adekberjilbabungu.R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.getColor(this, com.syvivel.adekberjilbabungu.R.attr.colorPrimary));
                    localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                // The last case needs no return because the switch ends here.
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(com.syvivel.adekberjilbabungu.R.drawable.ic_repeat_one_black_24dp));
                    localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat. The service is told through setRepeatMode and
     * the shown playlist gets the field directly. The icon, the REPEAT_MODE preference (read back
     * by getRepeatMode) and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                localEditor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or a touch outside reaches
     * onCancelListener instead, so callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOKListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOKListener);
        builder.setNegativeButton(android.R.string.cancel, onOKListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is ANDed with isPlaylistPlaying, so
     * while the service plays another screen's playlist this screen still shows play. The button
     * views are looked up lazily and cached, and a missing view is skipped.
     */
    private void updateControlButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, fileName is non-empty and a file exists at the
     * path the service gives for it. CacheSyncTask calls this on its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml, the last stream whose
     * metadata fetch failed. onPrepareDialog uses it so that a stream which just failed is not
     * fetched again and its info is shown empty instead. Null gives false.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            String str = this.lastBadHtml;
            if ((str == null) || (!str.equals(html))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setting a sound needs this access on API 23 and later. The confirm dialog's OK opens the
     * system screen that grants write-settings access to this package, with request code 50, and
     * onActivityResult then resumes with the parked type and track index. Negative or cancel drops
     * them.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.syvivel.adekberjilbabungu.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        Audio522060.this.pendingRequestCode = -1;
                        Audio522060.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.syvivel.adekberjilbabungu"));
                        Audio522060.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio522060.this.pendingRequestCode = -1;
                        Audio522060.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio522060.this.pendingRequestCode = -1;
                Audio522060.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the track the service is currently on.
    private void syncPlaylistState(Playlist playlist) {
        // Runs only with a bound service and a non-null new playlist. If the service's playlist
        // differs from the shown one, the current track index is carried over into the new
        // playlist. If the service's playlist is not isSame to the new one, the method returns
        // without handing anything over.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareCompare();
                boolean eqv = true;
                // When both fields refer to the same instance there is nothing to compare, and eqv
                // stays true.
                if (this.playlist != audioServicePlaylist) {
                    if ((this.playlist instanceof Playlist)) {
                        Playlist localPlaylist = this.playlist;
                        // Compares every field, items and order included. Any difference, or a
                        // shown playlist that is null, means the index must be worked out again.
                        eqv = (ObjectUtils.equal(audioServicePlaylist.key, localPlaylist.key)) &&
                                (ObjectUtils.equal(audioServicePlaylist.id, localPlaylist.id)) &&
                                (ObjectUtils.equal(audioServicePlaylist.activityClassName, localPlaylist.activityClassName)) &&
                                (ObjectUtils.equal(audioServicePlaylist.folder, localPlaylist.folder)) &&
                                (ObjectUtils.equal(audioServicePlaylist.shuffleMode, localPlaylist.shuffleMode)) &&
                                (ObjectUtils.equal(audioServicePlaylist.navigationMode, localPlaylist.navigationMode)) &&
                                (ObjectUtils.equal(audioServicePlaylist.repeatMode, localPlaylist.repeatMode)) &&
                                (ObjectUtils.equal(audioServicePlaylist.playlistType, localPlaylist.playlistType)) &&
                                (ObjectUtils.equal(audioServicePlaylist.items, localPlaylist.items)) &&
                                (ObjectUtils.equal(audioServicePlaylist.order, localPlaylist.order));
                    } else {
                        eqv = false;
                    }
                }
                if (!eqv) {
                    // A different playlist is playing, so it is left in the service untouched.
                    if (!audioServicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // Otherwise the new playlist is searched, first by AudioItem.equals and then
                    // by case-insensitive uri. Example: the service plays "Track.MP3" and the new
                    // list has "track.mp3" at position 4 with other fields changed; the first loop
                    // finds nothing and the second sets index 4. No match leaves -1.
                    if ((currentTrackIndex == -1) || (!AudioItem.isSame(audioServicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem()))) {
                        AudioItem item = this.audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (item != null) {
                            if (playlist.items != null) {
                                int len = playlist.items.size();
                                for (int index = 0; index < len; index++) {
                                    if (item.equals(playlist.items.get(index))) {
                                        currentTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackIndex == -1) {
                                String mediaFile = item.uri;
                                if (playlist.items != null && mediaFile != null) {
                                    int len = playlist.items.size();
                                    for (int index = 0; index < len; index++) {
                                        AudioItem item2 = playlist.items.get(index);
                                        if (mediaFile.equalsIgnoreCase(item2.uri)) {
                                            currentTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index alone.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the list rows
                // show the right playing and paused markers.
                playlist.state = this.audioService.getState();
            }
            // The service gets the new playlist whenever it had none or isSame matched, and its
            // error count restarts at 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, and each call replaces its text. Quick successive
     * messages therefore update one toast instead of queueing several. Null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the player controls. An argument of -1 means
     * take the primary colour of the theme's toolbar_theme; if there is none, activeColor keeps
     * its previous value. inactiveColor becomes the toolbar theme's secondary colour derived from
     * activeColor, or equals activeColor when there is no toolbar theme.
     */
    private void applyToolbarColor(int themeToolbarColor) {
        if (themeToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, com.syvivel.adekberjilbabungu.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this, toolbarTheme));
                this.activeColor = themeToolbarColor;
            }
        } else {
            this.activeColor = themeToolbarColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, com.syvivel.adekberjilbabungu.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, toolbarTheme), this.activeColor);
        }
        // Play, pause, prev, next, the title and both time labels get activeColor.
        ImageView playImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(com.syvivel.adekberjilbabungu.R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(com.syvivel.adekberjilbabungu.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get inactiveColor here. updateShuffleIcon and
        // updateRepeatIcon later apply the tint that depends on the mode.
        ImageView shuffleImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(com.syvivel.adekberjilbabungu.R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(com.syvivel.adekberjilbabungu.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for TYPE_RINGTONE, that the device has a phone radio.
     * Each failure shows a long toast. If all checks pass, SetRingtoneService does the work with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        // Only read-write "mounted" counts, so read-only storage is rejected.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.syvivel.adekberjilbabungu.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if ((!isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syvivel.adekberjilbabungu.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.syvivel.adekberjilbabungu.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.syvivel.adekberjilbabungu.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.syvivel.adekberjilbabungu.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.syvivel.adekberjilbabungu.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing trackIndex of the shown playlist. The item is read through the adapter's
     * playlist, so nothing plays until refreshAdapter has attached one. The service receives this
     * playlist, a zeroed error count and the play action with TRACK_INDEX. The shown playlist's
     * index is updated even when the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter listAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null && listAdapter.playlist != null) {
            audioItem = listAdapter.playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
            AudioService localAudioService = this.audioService;
            if (localAudioService != null) {
                localAudioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                this.audioService.setPlayWhenReady(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.syvivel.adekberjilbabungu.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updateControls read the
                // now-playing text again, since it refreshes the title whenever trackTitleView is
                // null.
                this.trackTitleView = null;
                // If not bound yet, it binds with the same intent, and onServiceConnected then
                // calls updateControls.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }

        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.syvivel.adekberjilbabungu.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. setRingtone receives only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM from this class.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = com.syvivel.adekberjilbabungu.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = com.syvivel.adekberjilbabungu.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.syvivel.adekberjilbabungu.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * statusText mirrors the title so that it survives recreation through onSaveInstanceState, and
     * so that other code can compare it with the no_track string.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.syvivel.adekberjilbabungu.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the background. The builder playlist
     * carries only the name, load mode, current shuffle and repeat choices and owner. It reaches
     * the manager through setCurrentPlaylist before the EXPAND request, and the four array ids
     * tell the manager where the tracks are. SAVE_AFTER_EXPANDING asks it to write the file as
     * well. The progress indicator runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522060_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio522060/playlist_961661_805983_522060";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio522060_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILES_RES_ID", com.syvivel.adekberjilbabungu.R.array.Audio522060_track_files);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.TITLES_RES_ID", com.syvivel.adekberjilbabungu.R.array.Audio522060_track_titles);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.syvivel.adekberjilbabungu.R.array.Audio522060_track_descriptions);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.syvivel.adekberjilbabungu.R.array.Audio522060_track_types);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", "Audio522060_playlist.json");
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * Puts the shown playlist into the RecyclerView, creating the adapter on the first call with
     * this activity as all three listeners, then scrolls to the saved listIndex. With a bound
     * service it also runs one pending autoplay: autoPlayTrack from the launch intent, or else
     * track 0 when autoPlayPending is set. Playback starts only if the service is stopped, or
     * paused on another playlist, so a paused track of this same list is not restarted. Without a
     * service the autoplay waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity-private file that savePlaybackState writes, separate from
        // getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isAudioServicePlaylist))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isAudioServicePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isAudioServicePlaylist))) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left unchanged.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named file that holds PLAYLIST_MODE and REPEAT_MODE; it is not the same file as
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syvivel.adekberjilbabungu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf either returns a constant or throws, so
     * the fallback to the playlist, then the service, then OFF runs only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, which refreshAdapter reads back. With a
     * playlist it also stores the playlist's state name and current index. It runs in onPause and
     * before a refresh, commit blocks until the write is done, and nothing is stored without a
     * layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; it is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist (isSame), whether it is playing,
     * paused or stopped. Receivers and controls use it to ignore another screen's playback.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist()));
    }


    /**
     * On API 23 and later, setting a system sound needs the separately granted write-settings
     * access; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as a phone. Devices that report
     * PHONE_TYPE_NONE return false and are not offered the ringtone option.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has set
     * refreshItem, startProgressWhenReady records the request and onCreateOptionsMenu replays it.
     */
    private void startProgressIndicator() {
        boolean flag = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            flag = true;
        }
        this.startProgressWhenReady = flag;
    }

    /**
     * Collapses the action view and cancels any deferred start.
     */
    private void stopProgressIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. If the service
     * holds this playlist, the bar is enabled; once the service is prepared it gets the duration
     * as max and the current position, and progressUpdater is scheduled while playing. Otherwise
     * everything resets to 0:00 and no_track, blinking stops and the list is redrawn. The seek bar
     * is looked up again on every call because onStop clears it.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(com.syvivel.adekberjilbabungu.R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlaylistPlaying())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service when the title view was dropped (by
                    // playTrack or onStop), when nothing was shown yet, or when the shown text is
                    // no_track.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(com.syvivel.adekberjilbabungu.R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String str2;
                    int i = this.audioService.getPosition();
                    // A position of -1 means unknown, so progress 0 and "0:00" are shown.
                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        str2 = TimeFormatter.format(i);
                    } else {
                        this.seekBar.setProgress(0);
                        str2 = "0:00";
                    }
                    setCurrentTime(str2);
                    String str = "0:00";
                    i = this.audioService.getDuration();
                    if (i != -1) {
                        str = TimeFormatter.format(i);
                    }
                    setTotalTime(str);
                    // Starts the one-second updater while playing; from then on progressUpdater
                    // keeps posting itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                        // Only user drags seek, because setProgress calls made from code arrive
                        // with fromTouch false. The label follows the drag even when another
                        // playlist plays, but then no seek is sent.
                        if ((fromTouch) && (Audio522060.this.audioService != null)) {
                            if (Audio522060.this.isPlaylistPlaying()) {
                                Audio522060.this.audioService.seekTo(i);
                            }
                            Audio522060.this.setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControlButtons(this.audioService.isPlaying());
                return;
            }
            // Reached when the service is unbound or busy with another playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updateControlButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            String stringNoTrack = getString(com.syvivel.adekberjilbabungu.R.string.no_track);
            setTrackTitle(stringNoTrack);
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Hands the shown playlist to the manager through setCurrentPlaylist and asks it to write
     * Audio522060_playlist.json. It is called after a load and from onStop, and
     * PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void saveToService() {
        Intent intent = new Intent("com.example.adekberjilbabungu.Audio522060.PlaylistManager.action.SAVE", null, this, Audio522060_PlaylistManager.class);
        intent.putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", "Audio522060_playlist.json");
        Audio522060_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Schedules the blinker's task once, after its interval. The running flag stops a second post
     * while one is already pending or active. It is used while the player is paused.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            Blinker localBlinker = this.blinker;
            if (!localBlinker.running) {
                localBlinker.handler.postDelayed(localBlinker.task, localBlinker.interval);
                localBlinker.running = true;
            }
        }
    }

    /**
     * Removes the blinker task and leaves the time label visible. It acts only once
     * currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            Blinker localBlinker = this.blinker;
            localBlinker.handler.removeCallbacks(localBlinker.task);
            localBlinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps. A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which is how
     * onContextItemSelected learns both. An invalid index gives an empty menu, and the ringtone
     * entry needs a phone as well as ringtoneEnabled.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.syvivel.adekberjilbabungu.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.syvivel.adekberjilbabungu.R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isCellularPhone()) {
                menu.add(1, index, 0, com.syvivel.adekberjilbabungu.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, com.syvivel.adekberjilbabungu.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, com.syvivel.adekberjilbabungu.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, com.syvivel.adekberjilbabungu.R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.syvivel.adekberjilbabungu.R.string.Audio522060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names, relative to the package, from activity_000_classes; onCreate also searches this
     * array for the position of this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.syvivel.adekberjilbabungu.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * resultCode is not used; canWriteSettings is asked again instead. On success the parked type
     * and index go on to the storage permission check, and on refusal they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    checkRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the shown playlist to the service and
     * plays its current index, or 0 without a playlist. Prev and next go to the service only when
     * it holds this playlist; otherwise they just move the local cursor and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View paramView) {
        if (paramView != null) {
            int i = paramView.getId();
            if (i == com.syvivel.adekberjilbabungu.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                                this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.syvivel.adekberjilbabungu.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.syvivel.adekberjilbabungu.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == com.syvivel.adekberjilbabungu.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (i == com.syvivel.adekberjilbabungu.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (i == com.syvivel.adekberjilbabungu.R.id.prev) {
                // Example: while another screen's playlist plays, tapping prev moves only this
                // list's current index, and playback elsewhere is not affected.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == com.syvivel.adekberjilbabungu.R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.NavigationMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == com.syvivel.adekberjilbabungu.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.syvivel.adekberjilbabungu.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.syvivel.adekberjilbabungu.R.string.audio_shuffle_is_off));
                }
            } else if (i == com.syvivel.adekberjilbabungu.R.id.indicator_repeat) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch (localRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.syvivel.adekberjilbabungu.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.syvivel.adekberjilbabungu.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.syvivel.adekberjilbabungu.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handles context-menu picks, where the item id is the track index and -1 goes to super. Group
     * 6 opens track info, groups 1 to 3 set a sound (first asking for write-settings access when
     * needed), 4 shares, and 11 to 19 are cache and playback actions. Every group handled here
     * returns true, even when its conditions fail and nothing happens; any other group goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemGroupId = item.getGroupId();
            if (itemGroupId != 6) {
                menuGroups:
                switch (itemGroupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // With write access already granted, the flow goes straight to the
                            // storage permission check.
                            if (canWriteSettings()) {
                                checkRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Group 4 sends the chosen track's text through ACTION_SEND, using the same
                    // builder as the options-menu share.
                    case 4:
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                int messageId;
                                if (audioItem != null) {
                                    String shareText = buildShareText(audioItem);
                                    if (shareText.length() == 0) {
                                        String title = ActivityTitles.get(this, this.activityIndex);
                                        shareText = getString(com.syvivel.adekberjilbabungu.R.string.listening_to, title);
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = com.syvivel.adekberjilbabungu.R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                int messageId = com.syvivel.adekberjilbabungu.R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // The inner switch covers the cache and playback groups. break menuGroups
                    // leaves both switches and reaches the return true after them, while a plain
                    // break reaches the calls after the inner switch, which also return true.
                    default:
                        switch (itemGroupId) {
                            // Group 11 downloads a cacheable, non-live track and plays it when the
                            // download is done. The service is given a PendingIntent that starts
                            // AudioService with PLAY, the track index, the playlist id, the
                            // manager's action prefix and the title. It also carries a nested
                            // PendingIntent for reloading Audio522060_playlist.json.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        // Extras are ignored when PendingIntents are matched, so
                                        // each one gets a fresh request code. With a shared code
                                        // and no update flag, a play intent made earlier for another
                                        // track would be returned again with its old TRACK_INDEX.
                                        int requestCode = RequestCodes.next();
                                        Playlist localPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent intent = new Intent("com.syvivel.adekberjilbabungu.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.syvivel.adekberjilbabungu.extra.TRACK_INDEX", itemId);
                                        intent.putExtra("com.syvivel.adekberjilbabungu.extra.PLAYER_TYPE", 0);
                                        if (localPlaylist != null) {
                                            intent.putExtra("com.syvivel.adekberjilbabungu.extra.PLAYLIST_ID", localPlaylist.id);
                                        }
                                        intent.putExtra("com.syvivel.adekberjilbabungu.extra.PLAYLIST_MANAGER_PREFIX", Audio522060_PlaylistManager.getActionPrefix());
                                        if ((title != null) && (!title.isEmpty())) {
                                            intent.putExtra("com.syvivel.adekberjilbabungu.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio522060_PlaylistManager.createLoadIntent(this, "Audio522060_playlist.json");
                                        // The load intent takes its own fresh request code too, so
                                        // it matches neither the play PendingIntent nor any
                                        // earlier one. FLAG_IMMUTABLE stops the receiving side
                                        // from changing either intent's extras.
                                        intent.putExtra("com.syvivel.adekberjilbabungu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes as a DOWNLOAD intent that
                                            // starts AudioCacheService.
                                            if (this.cacheService != null) {
                                                this.cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.example.adekberjilbabungu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // getService returned null, which is reported as a failure
                                        // to start the audio service.
                                        Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 12 queues a plain download with no autoplay, either directly
                            // or through a DOWNLOAD intent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                        if (this.cacheService != null) {
                                            this.cacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.example.adekberjilbabungu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a download, but only with a bound cache service and
                            // only while the entry is QUEUED or DOWNLOADING. The cancel goes to
                            // FileDownloader with the uri, the current time and the cache file
                            // name.
                            case 13:
                                if ((this.playlist != null) && (this.cacheService != null)) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        AudioCacheService service = this.cacheService;
                                        String uri = audioItem.uri;
                                        if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                                Intent cancelIntent = new Intent("com.example.adekberjilbabungu.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", uri);
                                                cancelIntent.putExtra("com.example.adekberjilbabungu.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                                service.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both start the track.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Group 16 pauses and group 17 stops, each only when the service holds
                            // this playlist and itemId is its current track.
                            case 16:
                                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setPlayWhenReady(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setPlayWhenReady(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 restarts a track from 0. For the current track of the
                            // playing list the service seeks to 0, and in both cases a bound cache
                            // service resets the stored position. The rows are redrawn only if
                            // something was reset.
                            case 18:
                                if ((this.audioService != null) && (this.playlist != null)) {
                                    boolean isAudioServicePlaylistPlaying = (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId));
                                    boolean changed = false;
                                    if (isAudioServicePlaylistPlaying) {
                                        this.audioService.errorCount = 0;
                                        this.audioService.setPlayWhenReady(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                                        if (listAdapter != null) {
                                            listAdapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file for the track, either directly or
                            // through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.example.adekberjilbabungu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is parked so that onPrepareDialog(3) can start the right metadata
                    // task, and so that it survives recreation through onSaveInstanceState.
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in this order: views and listeners, this activity's index in
     * activity_000_classes, saved dialog and menu state, the autoplay request, then the playlist.
     * If the manager is already loading or expanding, no new request is sent and its pending
     * broadcast delivers the list. Otherwise an expandable playlist is loaded from its file, and a
     * plain one is built synchronously from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart and onStop use this to register and unregister the three receivers.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.syvivel.adekberjilbabungu.R.string.Audio522060_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.syvivel.adekberjilbabungu.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.syvivel.adekberjilbabungu.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton localImageButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.prev);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.next);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.indicator_shuffle);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(com.syvivel.adekberjilbabungu.R.id.indicator_repeat);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.syvivel.adekberjilbabungu.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // activityIndex is -1 until resolved. The array holds names relative to the package, so
        // each is prefixed with the package name and a dot before comparing. Example: package
        // "a.b" and entry "Audio522060" match class "a.b.Audio522060"; no match leaves -1.
        // ActivityTitles.get uses the index for the share fallback.
        if (this.activityIndex == -1) {
            String[] arrayOfString = getResources().getStringArray(com.syvivel.adekberjilbabungu
                    .R.array.activity_000_classes);
            String classNameWithPackage = getClass().getName();
            String packageNamePrefix = getPackageName() + ".";
            int j = arrayOfString.length;
            int k;
            for (k = 0; ; k++) {
                if (k >= j) {
                    k = -1;
                    break;
                }
                if (classNameWithPackage.equals(packageNamePrefix + arrayOfString[k])) {
                    break;
                }
            }
            this.activityIndex = k;
        }


        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means a metadata fetch was running when the activity went
            // away.
            getTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // These restore the refresh-menu state, so onCreateOptionsMenu keeps or removes the
            // refresh item and restarts the spinner as before.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack -1 means no autoplay. refreshAdapter or onServiceConnected consumes
            // the value.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio522060_PlaylistManager.isLoadingOrExpanding(this)) {
            // The refresh action appears only for expandable playlists.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A day, or 0 while the track info dialog is showing or pending.
                if ((this.showingTrackInfo) || (getTrackInfo)) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // In this synchronous path the playlist exists before onStart binds the service,
                // so onServiceConnected can hand it over.
                Playlist.Builder localBuilder = new Playlist.Builder(this);
                localBuilder.name = "Audio522060/playlist_961661_805983_522060";
                localBuilder.source = Playlist.Builder.Source.RESOURCES;
                Resources localResources = getResources();
                localBuilder.setTracks(localResources.getStringArray(com.syvivel.adekberjilbabungu.R.array.Audio522060_track_files), localResources.getStringArray(com.syvivel.adekberjilbabungu.R.array.Audio522060_track_titles), localResources.getStringArray(com.syvivel.adekberjilbabungu.R.array.Audio522060_track_descriptions), localResources.getStringArray(com.syvivel.adekberjilbabungu.R.array.Audio522060_track_types));
                localBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                localBuilder.shuffleMode = getShuffleMode();
                localBuilder.repeatMode = getRepeatMode();
                localBuilder.ownerClassName = getClass().getName();
                this.playlist = localBuilder.build();
                refreshAdapter();
            }
        } else {
            // While a manager job is busy the saved flags are kept; only a fresh start computes
            // them again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Expansion shows progress, while a plain load does not.
            if (Audio522060_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.syvivel.adekberjilbabungu.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 derives the colours from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress shown while
     * metadata is fetched. trackInfoView is kept so that onPrepareDialog can fill it on every
     * showing. OK or cancel clears showingTrackInfo, so the dialog is no longer saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.syvivel.adekberjilbabungu.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.syvivel.adekberjilbabungu.R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio522060.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio522060.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(getString(com.syvivel.adekberjilbabungu.R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes dialog 3. The
                // next showDialog(3) therefore builds a fresh dialog, and onPrepareDialog starts a
                // new fetch.
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio522060.this.trackInfoTask != null) {
                            Audio522060.this.trackInfoTask.cancel(true);
                            Audio522060.this.trackInfoTask = null;
                            Audio522060.this.pendingTrackItem = null;
                            Audio522060.this.removeDialog(3);
                        }
                    }
                });
                return localProgressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Inflates the options menu. Share is forced into the action bar when shareMenuEnabled is set
     * and removed otherwise. Refresh stays only when needRefreshAction is set, and refreshItem is
     * kept for the progress indicator, replaying a start requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(com.syvivel.adekberjilbabungu.R.menu.audio_list_options_menu, paramMenu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = paramMenu.findItem(com.syvivel.adekberjilbabungu.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.syvivel.adekberjilbabungu.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            paramMenu.removeItem(com.syvivel.adekberjilbabungu.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = paramMenu.findItem(com.syvivel.adekberjilbabungu.R.id.refresh);
            if (this.startProgressWhenReady) {
                startProgressIndicator();
            }
        } else {
            this.refreshItem = null;
            paramMenu.removeItem(com.syvivel.adekberjilbabungu.R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.syvivel.adekberjilbabungu.R.id.contentAdLayout));
    }

    /**
     * Cancelling with interruption means the task's completion callback does not run, so no dialog
     * opens after the activity is gone; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. shuffle_mode_on sets SHUFFLE and falls through into
     * shuffle_mode_off, which applies whichever mode is set (SEQUENTIAL by default). handled is
     * then false, so super also sees the item. The repeat items need a playlist and go to super
     * without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default:
                handled = false;
                break;
            case com.syvivel.adekberjilbabungu.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case com.syvivel.adekberjilbabungu.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            case com.syvivel.adekberjilbabungu.R.id.shuffle_mode_off:
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // The share text prefers the service's now-playing text, plus the uri for URL items,
            // whenever the service is prepared. Otherwise it uses the shown playlist's current
            // item, and as a last resort the listening_to string with this activity's title.
            case com.syvivel.adekberjilbabungu.R.id.share:
                String shareText = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(com.syvivel.adekberjilbabungu.R.string.no_track)))) {
                        shareText = getString(com.syvivel.adekberjilbabungu.R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if ((item != null) && (item.isUrl())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String title = ActivityTitles.get(this, this.activityIndex);
                    shareText = getString(com.syvivel.adekberjilbabungu.R.string.listening_to, title);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case com.syvivel.adekberjilbabungu.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case com.syvivel.adekberjilbabungu.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case com.syvivel.adekberjilbabungu.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Saves the scroll position and state, then rebuilds the playlist from resources; the
            // result arrives as PLAYLIST_EXPANDED.
            case com.syvivel.adekberjilbabungu.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // This only shows a toast; it does not scroll.
            case com.syvivel.adekberjilbabungu.R.id.goto_current_track:
                Toast.makeText(this, com.syvivel.adekberjilbabungu.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and player state on every pause. retainingInstance is reset here and
     * set only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the inflated view. Each section (heading,
     * divider line and text) is shown only when its value is non-empty, and otherwise all three
     * views are GONE. For dialog 3 it starts the metadata fetch for pendingTrackItem. Managed
     * dialogs are prepared again when re-shown after recreation, and that is when the saved
     * pendingTrackItem restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView localTextView1 = (TextView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.title_text);
                if (localTextView1 != null) {
                    String str1;
                    // An empty title shows track_has_no_title instead.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        str1 = this.trackInfoTitle;
                    } else {
                        str1 = getString(com.syvivel.adekberjilbabungu.R.string.track_has_no_title);
                    }
                    localTextView1.setText(str1);
                }
                View localView1 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.artist_heading);
                View localView2 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.artist_line);
                TextView localTextView2 = (TextView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (localView1 != null) {
                        localView1.setVisibility(View.VISIBLE);
                    }
                    if (localView2 != null) {
                        localView2.setVisibility(View.VISIBLE);
                    }
                    if (localTextView2 != null) {
                        localTextView2.setText(this.trackInfoArtist);
                        localTextView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView1 != null) {
                        localView1.setVisibility(View.GONE);
                    }
                    if (localView2 != null) {
                        localView2.setVisibility(View.GONE);
                    }
                    if (localTextView2 != null) {
                        localTextView2.setVisibility(View.GONE);
                    }
                }
                View localView3 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.album_heading);
                View localView4 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.album_line);
                TextView localTextView3 = (TextView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (localView3 != null) {
                        localView3.setVisibility(View.VISIBLE);
                    }
                    if (localView4 != null) {
                        localView4.setVisibility(View.VISIBLE);
                    }
                    if (localTextView3 != null) {
                        localTextView3.setText(this.trackInfoAlbum);
                        localTextView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView3 != null) {
                        localView3.setVisibility(View.GONE);
                    }
                    if (localView4 != null) {
                        localView4.setVisibility(View.GONE);
                    }
                    if (localTextView3 != null) {
                        localTextView3.setVisibility(View.GONE);
                    }
                }
                View localView5 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.year_heading);
                View localView6 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.year_line);
                TextView localTextView4 = (TextView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (localView5 != null) {
                        localView5.setVisibility(View.VISIBLE);
                    }
                    if (localView6 != null) {
                        localView6.setVisibility(View.VISIBLE);
                    }
                    if (localTextView4 != null) {
                        localTextView4.setText(this.trackInfoYear);
                        localTextView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView5 != null) {
                        localView5.setVisibility(View.GONE);
                    }
                    if (localView6 != null) {
                        localView6.setVisibility(View.GONE);
                    }
                    if (localTextView4 != null) {
                        localTextView4.setVisibility(View.GONE);
                    }
                }
                View localView7 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.shoutcast_heading);
                View localView8 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.shoutcast_line);
                TextView localTextView5 = (TextView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (localView7 != null) {
                        localView7.setVisibility(View.VISIBLE);
                    }
                    if (localView8 != null) {
                        localView8.setVisibility(View.VISIBLE);
                    }
                    if (localTextView5 != null) {
                        localTextView5.setText(this.trackInfoShoutcast);
                        localTextView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView7 != null) {
                        localView7.setVisibility(View.GONE);
                    }
                    if (localView8 != null) {
                        localView8.setVisibility(View.GONE);
                    }
                    if (localTextView5 != null) {
                        localTextView5.setVisibility(View.GONE);
                    }
                }
                View localView9 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.description_heading);
                View localView10 = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.description_line);
                TextView localTextView6 = (TextView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (localView9 != null) {
                        localView9.setVisibility(View.VISIBLE);
                    }
                    if (localView10 != null) {
                        localView10.setVisibility(View.VISIBLE);
                    }
                    if (localTextView6 != null) {
                        localTextView6.setText(this.trackInfoDescription);
                        localTextView6.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so the
                        // description has been laid out before the scroll happens.
                        final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.scrollview);
                        if (localScrollView != null) {
                            localScrollView.post(new Runnable() {
                                public final void run() {
                                    localScrollView.scrollTo(0, Audio522060.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (localView9 != null) {
                        localView9.setVisibility(View.GONE);
                    }
                    if (localView10 != null) {
                        localView10.setVisibility(View.GONE);
                    }
                    if (localTextView6 != null) {
                        localTextView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // For live streams, stream metadata is fetched unless this uri failed last time;
                // in that case empty info is shown at once.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(StreamMetadata metadata) {
                                Audio522060.this.showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public void onError(Throwable error) {
                                // Recording the uri here makes isNewHtml refuse the next fetch for
                                // this stream.
                                Audio522060.this.lastBadHtml = pendingItem.uri;
                                Audio522060.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = pendingItem;
                MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataReady(StreamMetadata metadata) {
                        Audio522060.this.showTrackInfo(pendingItem, metadata);
                    }

                    @Override
                    public void onError(Throwable error) {
                        Audio522060.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                };
                // Bundled assets are opened by file descriptor under the playlist folder. Example:
                // folder "tracks" and uri "intro.mp3" open "tracks/intro.mp3", while a null or
                // empty folder opens "intro.mp3".
                if (pendingItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = pendingItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so both pending fields are dropped and
                        // empty info is shown through the handler after dialog 3 is closed.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio522060.this.removeDialog(3);
                                    Audio522060.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else is fetched by uri through UrlMetadataTask. fileListener shows
                // empty info on error without recording a bad uri.
                UrlMetadataTask asyncURLTask = new UrlMetadataTask(fileListener);
                this.trackInfoTask = asyncURLTask;
                asyncURLTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no pending item, for example after the user cancelled, the progress dialog is
            // just closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio522060.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus that match the stored modes, so
     * the menu reflects the preferences rather than the playlist fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu) {

        MenuItem localMenuItem = paramMenu.findItem(com.syvivel.adekberjilbabungu.R.id.shuffle_mode);
        if (localMenuItem != null) {
            SubMenu localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                boolean sequential;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    sequential = true;
                } else {
                    sequential = false;
                }
                MenuItem checkedItem = null;
                if (sequential) {
                    checkedItem = localSubMenu.findItem(com.syvivel.adekberjilbabungu.R.id.shuffle_mode_off);
                } else {
                    checkedItem = localSubMenu.findItem(com.syvivel.adekberjilbabungu.R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        localMenuItem = paramMenu.findItem(com.syvivel.adekberjilbabungu.R.id.repeat_mode);
        if (localMenuItem != null) {
            SubMenu localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                // repeat_mode_off is the default, covering OFF and any unexpected value.
                int menuItemId = com.syvivel.adekberjilbabungu.R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = com.syvivel.adekberjilbabungu.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = com.syvivel.adekberjilbabungu.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = localSubMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(paramMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted. Only a non-empty array whose
        // first entry is PERMISSION_GRANTED sets the sound. Request code 3 is the alarm request
        // and maps to TYPE_ALARM.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including the ones passed to super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. A status of EXPANDED starts a fresh expansion, SAVED
     * reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio522060_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's data; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The key names must match the reads in onCreate, including "LastBad7Html". pendingTrackItem
     * is written only while a fetch is pending, so onCreate sees null otherwise. The track-info
     * scroll offset is captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(com.syvivel.adekberjilbabungu.R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the receivers that later callbacks
     * depend on, then refreshes the controls. Each registration is guarded by a null check and
     * onStop nulls each receiver, so every start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested blocks a second bind between bindService and onServiceConnected; playTrack
        // sets it as well.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent localIntent = new Intent("com.syvivel.adekberjilbabungu.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.syvivel.adekberjilbabungu.extra.PLAYER_TYPE", 0);
            bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in onServiceConnected.
        if (!this.cacheBound) {
            bindService(new Intent("com.example.adekberjilbabungu.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcasts: state, now-playing text, position, track change and error.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvivel.adekberjilbabungu.broadcast.STATE_CHANGED");
            filter.addAction("com.syvivel.adekberjilbabungu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syvivel.adekberjilbabungu.broadcast.POSITION_CHANGED");
            filter.addAction("com.syvivel.adekberjilbabungu.broadcast.TRACK_CHANGED");
            filter.addAction("com.syvivel.adekberjilbabungu.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvivel.adekberjilbabungu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syvivel.adekberjilbabungu.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls before any service connects; with no service bound they read 0:00
        // and no_track.
        updateControls();
    }

    /**
     * Saves the playlist file when it is expandable and the manager is not already saving or
     * expanding. It then cancels the cache sync, unbinds both services, unregisters the receivers
     * and forgets the cached views that updateControls looks up again. When bound, serviceBound
     * and bindRequested are reset together so that onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio522060_PlaylistManager.isSavingOrExpanding(this))) {
            saveToService();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgressIndicator();
    }

    /**
     * vibrantSwatch colours the background of the controls bar. textSwatch, which is -1 when
     * unavailable, goes to applyToolbarColor, which then falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantSwatch, final int textSwatch) {
        if (vibrantSwatch != -1) {
            this.toolbarColor = vibrantSwatch;
            final LinearLayout musicControls = (LinearLayout) findViewById(com.syvivel.adekberjilbabungu.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout supplies the view ids looked up throughout this class, including the
     * music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(com.syvivel.adekberjilbabungu.R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives playback broadcasts from AudioService, and every action is dropped unless the
     * service holds this screen's playlist. STATE_CHANGED updates the buttons, blinking, progress
     * and title for each state and redraws the rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     * TRACK_CHANGED is received but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio522060.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.syvivel.adekberjilbabungu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syvivel.adekberjilbabungu.extra.STATE");
                intent.getIntExtra("com.syvivel.adekberjilbabungu.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows pause and resets progress to 0:00 before the new track
                    // reports a position.
                    case Preparing:
                        if (Audio522060.this.audioService != null) {
                            Audio522060.this.setTrackTitle(Audio522060.this.audioService.getNowPlayingText());
                        }
                        Audio522060.this.updateControlButtons(true);
                        Audio522060.this.stopBlinking();
                        if (Audio522060.this.seekBar != null) {
                            Audio522060.this.seekBar.setProgress(0);
                        }
                        Audio522060.this.setCurrentTime("0:00");
                        break;
                    // Paused makes the current time blink.
                    case Paused:
                        Audio522060.this.updateControlButtons(false);
                        Audio522060.this.startBlinking();
                        break;
                    case Playing:
                        Audio522060.this.updateControls();
                        Audio522060.this.updateControlButtons(true);
                        Audio522060.this.stopBlinking();
                        break;
                    // Stopped clears the title to "" unless it already shows no_track.
                    case Stopped:
                        if (Audio522060.this.seekBar == null) {
                            Audio522060.this.seekBar = ((SeekBar) Audio522060.this.findViewById(com.syvivel.adekberjilbabungu.R.id.seekbar));
                        }
                        if (Audio522060.this.seekBar != null) {
                            Audio522060.this.seekBar.setProgress(0);
                        }
                        Audio522060.this.setCurrentTime("0:00");
                        Audio522060.this.updateControlButtons(false);
                        Audio522060.this.stopBlinking();
                        if ((Audio522060.this.statusText != null) &&
                                (!Audio522060.this.statusText.equals(Audio522060.this.getString(com.syvivel.adekberjilbabungu.R.string.no_track)))) {
                            Audio522060.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn so their per-track state markers follow the service.
                RecyclerView.Adapter adapter = Audio522060.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syvivel.adekberjilbabungu.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio522060.this.seekBar != null) {
                    int currentTime = intent.getIntExtra("com.syvivel.adekberjilbabungu.extra.SEEK_POSITION", 0);
                    Audio522060.this.seekBar.setProgress(currentTime);
                    Audio522060.this.setCurrentTime(TimeFormatter.format(currentTime));
                }
            } else if ("com.syvivel.adekberjilbabungu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.syvivel.adekberjilbabungu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any title other than no_track is
                // blanked.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = Audio522060.this.getString(com.syvivel.adekberjilbabungu
                            .R.string.no_track);
                } else if ((Audio522060.this.audioService != null) &&
                        (Audio522060.this.audioService.getState() == AudioService.State.Stopped) &&
                        (Audio522060.this.statusText != null) &&
                        (!Audio522060.this.statusText.equals(Audio522060.this.getString(com.syvivel.adekberjilbabungu.R.string.no_track)))) {
                    nowPlaying = "";
                }
                Audio522060.this.setTrackTitle(nowPlaying);
            } else if (!"com.syvivel.adekberjilbabungu.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.syvivel.adekberjilbabungu.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.syvivel.adekberjilbabungu.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio522060.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from Audio522060_PlaylistManager. LOADED and EXPANDED both replace the shown
     * playlist with the manager's current one, reapply the stored shuffle and repeat modes, sync
     * it to the service and refresh the list and icons; LOADED also saves it back and refreshes
     * the controls. NOT_LOADED falls back to expanding from resources. SAVED and most errors are
     * ignored, and ERROR_EXPANDING only stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // holds either no playlist or one isSame to the old shown list. Example: a null
                // service gives false, a null service playlist gives true, and a different
                // playlist gives false, so another screen's playback is left alone.
                boolean needRestart = !((Audio522060.this.audioService == null) || ((Audio522060.this.audioService.getPlaylist() != null) && (!Audio522060.this.audioService.getPlaylist().isSame(Audio522060.this.playlist))));
                Playlist.RepeatMode repeatMode = Audio522060.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio522060.this.getShuffleMode();
                Playlist newPlaylist = Audio522060_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio522060.this.playlist = newPlaylist;
                    // The stored preferences override whatever modes came with the loaded file.
                    Audio522060.this.playlist.repeatMode = repeatMode;
                    Audio522060.this.playlist.shuffleMode = shuffleMode;
                    Audio522060.this.syncPlaylistState(Audio522060.this.playlist);
                    Audio522060.this.refreshAdapter();
                    Audio522060.this.updateShuffleIcon(Audio522060.this.getShuffleMode());
                    Audio522060.this.updateRepeatIcon(Audio522060.this.getRepeatMode());
                    // Writes the playlist back right after loading it.
                    Audio522060.this.saveToService();
                    if (needRestart) {
                        Audio522060.this.audioService.setPlaylist(Audio522060.this.playlist);
                        Audio522060.this.audioService.errorCount = 0;
                    }
                    Audio522060.this.updateControls();
                    // If playback of this list is paused, the time label starts blinking again.
                    if ((Audio522060.this.audioService != null) && (Audio522060.this.isPlaylistPlaying())) {
                        AudioService.State localState = Audio522060.this.audioService.getState();
                        if (localState == AudioService.State.Paused) {
                            Audio522060.this.startBlinking();
                        }
                    }
                }
            } else if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio522060.this.expandPlaylist();
            } else if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRestart = !((Audio522060.this.audioService == null) || ((Audio522060.this.audioService.getPlaylist() != null) && (!Audio522060.this.audioService.getPlaylist().isSame(Audio522060.this.playlist))));
                Playlist.RepeatMode repeatMode = Audio522060.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio522060.this.getShuffleMode();
                Playlist newPlaylist = Audio522060_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio522060.this.playlist = newPlaylist;
                    Audio522060.this.playlist.repeatMode = repeatMode;
                    Audio522060.this.playlist.shuffleMode = shuffleMode;
                    Audio522060.this.syncPlaylistState(Audio522060.this.playlist);
                    Audio522060.this.refreshAdapter();
                    Audio522060.this.updateShuffleIcon(Audio522060.this.getShuffleMode());
                    Audio522060.this.updateRepeatIcon(Audio522060.this.getRepeatMode());
                    if (needRestart) {
                        Audio522060.this.audioService.setPlaylist(Audio522060.this.playlist);
                        Audio522060.this.audioService.errorCount = 0;
                    }
                }
                // Runs even when the manager returned no playlist.
                Audio522060.this.stopProgressIndicator();
            } else if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.example.adekberjilbabungu.Audio522060.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.example.adekberjilbabungu.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                Audio522060.this.stopProgressIndicator();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Results from SetRingtoneService are received and ignored; both success and failure return
     * without feedback.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvivel.adekberjilbabungu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.syvivel.adekberjilbabungu.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Position of this class in activity_000_classes; -1 until onCreate resolves it, or when it is
     * absent.
     */
    int activityIndex = -1;
    /**
     * alarmEnabled, ringtoneEnabled, notificationEnabled and shareEnabled gate the matching
     * context-menu entries and actions.
     */
    private boolean alarmEnabled = true;
    /**
     * When true, the next refreshAdapter or service connection plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track to play once the service is bound, taken from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set by playerConnection and dropped only in onDestroy.
     */
    private AudioService audioService;

    /**
     * On connection the service is read through the binder, the controls refresh and the shown
     * playlist is reconciled. An empty service takes the shown playlist, while an isSame service
     * playlist replaces the shown one so that list and player share one instance. A different
     * playlist in the service is left alone. Then any pending autoplay runs and the icons are
     * refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            updateControls();

            if ((audioService != null) && (isPlaylistPlaying())) {
                AudioService.State localState = audioService.getState();
                if (localState == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist localPlaylist = audioService.getPlaylist();
                if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSame(localPlaylist)) {
                    // Adopting the service's instance keeps the current index and state in step
                    // with what is playing.
                    playlist = localPlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    TrackListAdapter localListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (localListAdapter != null) {
                        localListAdapter.setPlaylist(localPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at "audio_cache.dat". If another file is open it is saved and
     * closed first, and if none was set the switch passes true to setCurrentFile. A separate
     * "Audio522060_cache.dat", when found and not already current, is merged in by
     * AudioCacheLoader with MERGE_AND_DELETE. Finally a CacheSyncTask reconciles the cache entries
     * with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0)) {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            cacheService.saveCacheFile(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            if (("Audio522060_cache.dat".length() > 0) && (!AudioCacheService.isNotFound(cacheService, "Audio522060_cache.dat")) && (!"Audio522060_cache.dat".equals(cacheService.currentFileName))) {
                Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.adekberjilbabungu.extra.FILENAME", "Audio522060_cache.dat");
                loaderIntent.putExtra("com.example.adekberjilbabungu.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loaderIntent);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio522060.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Brings the cache entries of the playlist's tracks in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask<Object, CacheItem, Boolean> {
        /**
         * The activity that the background pass reads; it is set before execute.
         */
        Audio522060 activity;

        /**
         * Walks every playlist item. A pinned entry whose file is gone is unpinned, and an
         * unpinned DOWNLOADED entry is pinned if its file exists or reset to NONE if not. With a
         * bound player it also requeues QUEUED cacheable, non-live items when downloads are
         * allowed and marks stale PLAYING or STREAMING entries STOPPED. It then sets the current
         * item of this playing list to STREAMING, PLAYING or PAUSED, and returns whether anything
         * changed.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable;
                // Storage counts as readable when mounted read-write or read-only; otherwise every
                // file check fails.
                if ((!"mounted".equals(storageState)) && (!"mounted_ro".equals(storageState))) {
                    storageReadable = false;
                } else {
                    storageReadable = true;
                }
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingThisList = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is computed against
                    // AudioItem.empty(). The later status branch also needs playingThisList.
                    AudioItem audioItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = this.activity.playlist.size();
                    boolean anyChanged = false;
                    for (int k = 0; k < j; k++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = this.activity.playlist.getItem(k);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // The uris are normalized and compared ignoring case, so differences
                            // in letter case do not break the match.
                            boolean isCurrent = (audioItem != null) && (playlistItem.uri != null) && (audioItem.uri != null) && (AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri)));
                            if (this.activity.cacheService.hasEntry(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    boolean fileAvailable = storageReadable && (this.activity.isCachedFileAvailable(item.fileName));
                                    if (!fileAvailable) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileAvailable = storageReadable && (this.activity.isCachedFileAvailable(item.fileName));
                                    if (fileAvailable) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }
                                // The status is read from the item fetched before any of the
                                // updates above.
                                CacheItem.Status itemStatus = item.status;
                                if ((downloadAllowed) && (itemStatus == CacheItem.Status.QUEUED)) {
                                    if ((playlistItem.isCacheable()) && (!playlistItem.type.isLiveStream())) {
                                        this.activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if (((itemStatus == CacheItem.Status.PLAYING) || (itemStatus == CacheItem.Status.STREAMING)) && ((!playingThisList) || (!isCurrent))) {
                                    // The item is not the current track of this list, so its
                                    // playing marker is stale.
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            if ((playingThisList) && (isCurrent)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, so the entry is left alone and
                                    // no change is counted.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                    changed = anyChanged;
                } else {
                    // Without a player, only the pin and file checks run.
                    int m = this.activity.playlist.size();
                    boolean anyChanged = false;
                    // changed is copied before each exit test, so it holds anyChanged whether the
                    // loop ends or is cancelled.
                    for (int n = 0; ; n++) {
                        changed = anyChanged;
                        if (n >= m) {
                            break;
                        }
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = this.activity.playlist.getItem(n);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.cacheService.hasEntry(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.pinned) {
                                    boolean fileAvailable = storageReadable && (this.activity.isCachedFileAvailable(item.fileName));
                                    if (!fileAvailable) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileAvailable = storageReadable && (this.activity.isCachedFileAvailable(item.fileName));
                                    if (fileAvailable) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }

                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only if the task finished without being cancelled and changed
            // something.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The bound cache service; null until cacheConnection connects.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask syncTask;
    /**
     * True from bindService until onStop unbinds, which prevents a duplicate bind.
     */
    private boolean bindRequested = false;
    private AudioCacheController cacheController;
    private TextView currentTimeView;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialog, the system settings screen and the permission result; -1 when nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Texts for the track-info dialog, filled by showTrackInfo and saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView.
     */
    int trackInfoScrollY;
    private Toast toast = null;
    /**
     * activeColor and inactiveColor are replaced by applyToolbarColor in onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private LocalBroadcastManager localBroadcast;
    /**
     * The visibility the blinker applies next.
     */
    private boolean blinkVisible = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    private boolean serviceBound = false;
    private int lastRotation = -1;
    /**
     * Whether the playlist comes from a file the manager keeps. It decides loading in onCreate,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is open; set by showTrackInfo and cleared by the dialog's
     * buttons.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; the adapter refers to it too, and the service may share it.
     */
    private Playlist playlist;
    /**
     * True for expandable playlists; keeps the refresh menu item.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item; null until the menu is created.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress is requested before the menu exists.
     */
    private boolean startProgressWhenReady;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    /**
     * The running metadata task, kept so the cancel paths can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed. It is declared volatile, written by the
     * stream task's error listener and read by isNewHtml.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * The last title text that was set.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView trackTitleView;


    private View trackInfoView;
    /**
     * The track whose info is being fetched; non-null while dialog 3's fetch is pending.
     */
    AudioItem pendingTrackItem;
    String trackInfoComment;
    String playlistFilename;
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * Created with the activity, so the runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * shareMenuEnabled controls the share action in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Each run toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps its space,
     * so the layout does not shift.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (Audio522060.this.currentTimeView != null) {
                if (Audio522060.this.blinkVisible) {
                    Audio522060.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio522060.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio522060.this.blinkVisible = (!Audio522060.this.blinkVisible);
            }
        }
    });
    /**
     * Moves the seek bar and the current-time label every second while the service is playing,
     * posting itself again each time, and stops as soon as the service is not playing. It does
     * nothing when the service or the seek bar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if ((Audio522060.this.audioService != null) && (Audio522060.this.seekBar != null)) {
                int currentPosition = Audio522060.this.audioService.getPosition();
                // A position of -1 means unknown, so the label shows 0:00.
                if (currentPosition != -1) {
                    Audio522060.this.seekBar.setProgress(currentPosition);
                    Audio522060.this.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    Audio522060.this.seekBar.setProgress(currentPosition);
                    Audio522060.this.setCurrentTime("0:00");
                }
                if (Audio522060.this.audioService.isPlaying()) {
                    Audio522060.this.seekBar.postDelayed(Audio522060.this.progressUpdater, 1000L);
                }
            }
        }
    };

    static {
        parentChecker = new AndromoActivity.ParentChecker();
        enabled = true;
    }

}
