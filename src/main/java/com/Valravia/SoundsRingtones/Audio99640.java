/*
 * Drives a list screen that shows one playlist of audio tracks and controls playback of it through
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks.
 * The playlist is either built in place or, when expandable, loaded or expanded by the
 * Audio99640_PlaylistManager service, which leaves its result in a static slot and announces it
 * with a broadcast that PlaylistManagerReceiver handles. Both service bindings and the three
 * broadcast receivers are set up in onStart and released in onStop. Receiver callbacks, a
 * once-a-second progress runnable and the seek bar keep the on-screen controls in step with the
 * service. Long-pressing a row offers ringtone, notification and alarm assignment, sharing, and a
 * track-info dialog filled by a background metadata task, and shuffle and repeat choices are kept
 * in SharedPreferences and re-applied to every playlist the screen adopts.
 */
package com.Valravia.SoundsRingtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, so one onClick handles the play, pause, previous and
 * next buttons and the shuffle and repeat indicator boxes. Most fields below are shared between
 * the lifecycle methods, the service connections, the receivers and the background tasks, so their
 * null checks matter: the services can be unbound and views can be dropped in onStop.
 */
public class Audio99640 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Used as the SharedPreferences file name under which REPEAT_MODE and PLAYLIST_MODE are stored
     * by the mode setters and read back by the mode getters, so changing it loses the saved
     * choices.
     */
    private static final String ACTIVITY_NAME = "com.Valravia.SoundsRingtones.AudioActivity";
    /**
     * Receives the audio service's broadcasts while the activity is started. Every action is
     * ignored unless the service currently holds the same playlist as this screen, so a track
     * playing from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.Valravia.SoundsRingtones.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.STATE");
                    // The extra must hold the exact name of a State constant; Enum.valueOf throws
                    // on a null or unknown name rather than returning a default.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button is shown and the position display is reset to the start
                        // before any position broadcast arrives.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        // onStop drops the seekBar reference, so a stop broadcast that arrives
                        // before updateSeekBar has run again looks the view up once more before
                        // resetting it.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            // A stopped service blanks the title, except when the title already
                            // shows the no-track text, which is kept so the user still sees why
                            // nothing plays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Redraws the rows after every state change, since the adapter draws per-track
                    // playing and paused marks from the shared playlist.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.Valravia.SoundsRingtones.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same value drives the bar position and the elapsed-time text, so both
                    // stay in agreement; nothing happens while the seek bar has not been found.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Valravia.SoundsRingtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Valravia.SoundsRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no-track message. When the service is
                    // stopped, a real text is replaced by an empty one unless the title currently
                    // shows the no-track message or has never been set.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.Valravia.SoundsRingtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Valravia.SoundsRingtones.broadcast.ERROR".equals(action)) {
                    // A service error message is shown in the title slot, where statusText keeps
                    // it for saving across recreation.
                    String errorMessage = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, so those
     * broadcasts reach this screen only while it is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valravia.SoundsRingtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Valravia.SoundsRingtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the replies of the playlist manager service to the LOAD and EXPAND requests sent by
     * loadPlaylist and expandPlaylist, plus its SAVED and ERROR notices.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist field is replaced, because isSamePlaylist is
                // compared against the old list. It is true when the service has no playlist yet
                // or plays this screen's list, and it can only be true when audioService was
                // non-null at this point.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // The persisted shuffle and repeat choices are read first and pushed onto the
                // loaded list, so it follows the user's last selection rather than the modes it
                // was built or stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The manager service does not put the playlist into the broadcast; it is read
                // from the manager's static current-playlist slot, which savePlaylist and
                // expandPlaylist also write.
                Playlist loaded = Audio99640_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    // The service gets the new list before the adapter does, so the current index
                    // copied from the playing track is already set when the rows are drawn.
                    syncServicePlaylist(playlist);
                    populateList(getListView());
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path writes the list back here; the expand path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
                    savePlaylist();
                    // Hands the list to the service even when syncServicePlaylist returned early
                    // because the service held a different list, as long as that list was this
                    // screen's before the reload.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                    updateSeekBar();
                    // After a reload the blinking elapsed time is restarted if the service is
                    // paused on this playlist, since the paused broadcast may have arrived before
                    // this screen had a playlist to match it against.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, without the immediate save, because the
                // expand request already asked the manager to save afterwards.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loaded = Audio99640_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    syncServicePlaylist(playlist);
                    populateList(getListView());
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always stops when expansion finishes.
                hideProgress();
            } else if ("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only a failed expansion
                // stops the spinner; other errors leave the progress indicator as it is.
                String statusName = intent.getStringExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio99640 activity;
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Background pass over the playlist that reconciles the cache service's records with the files
     * on storage and with what the audio service is doing. It returns a Boolean that is true when
     * any record changed, and onPostExecute then redraws the list. The activity field must be
     * assigned before execute, as onStart does, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio99640 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache flag or status is written, so the list is redrawn only
            // when something visible may have changed.
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Files count as present only when external storage is mounted read-write or
                // read-only; otherwise every item the cache service marks as cached loses its
                // cached flag in this pass.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are started only when the cache preferences allow downloading.
                boolean usingCache = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and isCurrentPlaylist alone keeps every row from being treated
                    // as playing.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Checking isCancelled on every step lets cancel in onStop end a long pass
                    // early instead of walking the whole list.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.isCached()) {
                                    boolean fileExists = false;
                                    // A cached record stays cached only if the storage is ready,
                                    // the uri is non-empty and the file at the cache service's
                                    // path for that uri exists.
                                    if (storageReady && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // A QUEUED item is handed to the downloader only if it is
                                // downloadable and not a live stream. The arguments match the
                                // context menu's plain download, whose service fallback sends
                                // AUTOPLAY false.
                                if (usingCache && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                        activity.cacheService.downloadFile(item.getUri(), false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's status is written whether or not the cache
                            // service already has a record for its uri: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only stale cached flags are cleared; no
                    // playing, streaming or queued status is touched and no download is started.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.cacheService.hasItem(uri)) {
                                if (activity.cacheService.getCacheItem(uri).isCached()) {
                                    boolean fileExists = false;
                                    if (storageReady && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return Boolean.valueOf(dirty);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, so the adapter can be refreshed directly; a cancelled task
            // skips the redraw.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Shared by every instance of this activity; its lookup of the "classic" key is passed to
     * ThemeUtils when the action bar is set up.
     */
    private static ThemeUtils.ThemeHelper sThemeHelper = new ThemeUtils.ThemeHelper();
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once and the action bar
     * theme calls reuse it.
     */
    int themeId = -1;
    /**
     * Set true in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheController downloadTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track-info dialog is meant to be open. It is saved with the instance state,
     * and a restored true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched for the progress dialog; it is parcelled under
     * "GettingTrackInfo" so a recreated activity can fetch it again.
     */
    AudioItem pendingItem;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the options menu; it is set only when the playlist is
     * expandable, since refresh means re-expanding.
     */
    private boolean needRefreshAction;
    /**
     * Whether this playlist is loaded and expanded through the manager service rather than built
     * in onCreate; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Uri of the last live stream whose metadata lookup returned the empty result; the info dialog
     * does not fetch that uri again and shows the empty result at once.
     */
    volatile String lastBadHtml;
    /**
     * Set only when onCreate gets no saved state, so a rotation or a restored process never starts
     * playback on its own.
     */
    private boolean initialLoad;
    /**
     * When the cache service connects it is asked to load its records from the cache data file; a
     * disconnect only clears the flag and the download controller reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheBound = true;
            cacheService.queueLoad("Audio99640_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            downloadTask = null;
        }
    };
    /**
     * Set as soon as bindService is called, before any connection arrives, so a second onStart or
     * a play request does not issue a duplicate bind.
     */
    private boolean serviceBinding;
    /**
     * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
     * in onResume, then cleared so later resumes keep the current scroll.
     */
    private Parcelable listState;
    private Playlist playlist;
    /**
     * These five switches all start enabled and are not changed in this class; each one gates both
     * adding its menu entry and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The text last put into the title, stored even when the title view is missing so
     * onSaveInstanceState can keep it; the receiver compares it with the no-track message.
     */
    private String statusText;
    /**
     * Which visibility the next blink tick applies to the elapsed-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Added to list positions to get playlist indexes. It is not assigned in this class, so it
     * stays 0 and row 3 maps to track 3.
     */
    private int listOffset;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView total_time;
    private TextView current_time;
    private TextView title_text;
    /**
     * One Toast is reused, so a quick second shuffle or repeat message replaces the first one's
     * text instead of queueing behind it.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Refreshed from the podcast preferences on each onStart; the binding and play intents send
     * the literal 0 as their player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * On connect the service's playlist is reconciled with this screen's list before the
     * indicators are redrawn; the disconnect callback only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            serviceBound = true;
            // The seek bar is enabled, sized and started only now, since before binding there is
            // no service to ask for duration or position.
            updateSeekBar();
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // An empty service gets this screen's list. A service holding a list with the same
            // content is kept, and this screen adopts the service's instance so both share one
            // current index and state. A different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    audioService.setContinuePlayback(false);
                } else if (playlist.hasSameContent(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.refresh();
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio99640.this.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only a fresh launch starts track 0. Whichever of this callback and populateList
                // runs first with both a playlist and a service clears initialLoad. Both play only
                // when the service is stopped, or paused on another playlist.
                if (initialLoad) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Indicators are redrawn from preferences after binding whether or not a playlist
            // exists yet.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Toggles current_time between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so
     * neighbouring views do not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (current_time != null) {
                        if (blinkVisible)
                            current_time.setVisibility(View.VISIBLE);
                        else
                            current_time.setVisibility(View.INVISIBLE);
                        // Flips after applying, so successive ticks alternate visible and
                        // invisible starting from whatever value stopBlinking or startup left.
                        blinkVisible = ! blinkVisible;
                    }
                }
            });
    /**
     * Updates the bar and elapsed time from the service and reposts itself one second later for as
     * long as the service reports playing; once playback stops the chain ends until updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is still passed to setProgress, which ProgressBar clamps to
                    // 0, and the time text shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.audio_list);
        // The music controls come from a ViewStub; only the views of the inflated layout are wired
        // below, and findViewById calls later in this method reach them through the activity.
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own XML.
            view.setInflatedId(View.NO_ID);
            View inflated = view.inflate();
            if (inflated == null) {
                // The controls area takes no space.
                view.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                    try {
                        // The 7-character value here takes the default branch and is parsed
                        // unchanged.
                        String color = "#bebebe";
                        String expanded;
                        // Expand the short #rgb / #argb forms into the long ones before parsing.
                        if (color.charAt(0) == '#') {
                            // Worked example of the expansion: "#abc" has length 4 and becomes
                            // "#aabbcc", and "#8abc" has length 5 and becomes "#88aabbcc"; other
                            // lengths pass through unchanged.
                            switch (color.length()) {
                                case 4:
                                case 5:
                                    expanded = "#";
                                    for (int i = 1; i < color.length(); i++) {
                                        char c = color.charAt(i);
                                        expanded = expanded + c + c;
                                    }
                                    break;
                                default:
                                    expanded = color;
                                    break;
                            }
                        } else {
                            expanded = color;
                        }
                        // Color.parseColor throws IllegalArgumentException on an unknown string;
                        // the empty catch then keeps the layout's own text colour.
                        trackTitle.setTextColor(Color.parseColor(expanded));
                    } catch (IllegalArgumentException e) {
                    }
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null)
            indicatorBox.setOnClickListener(this);
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null)
            indicatorBox.setOnClickListener(this);
        // Resolved only once per instance, so a theme already chosen is not looked up again if
        // onCreate code runs with it set.
        if (themeId == -1)
            themeId = ThemeUtils.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeUtils.setupActionBar(actionBar,
                    false,
                    sThemeHelper.lookup(this, "classic"));
            ThemeUtils.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio99640_background_image);
        }
        // True when the saved state holds a track-info request in progress or an open info dialog;
        // it selects the zero max age for the playlist load below.
        boolean intentExists = false;
        if (state != null) {
            // These keys mirror the ones written in onSaveInstanceState; any rename must change
            // both places.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            intentExists = pendingItem != null || showingTrackInfo;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Re-shows the saved title text immediately instead of waiting for the service to
            // rebind.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        initialLoad = state == null;
        // While the manager service is idle, an expandable playlist is requested from the saved
        // file: DAY_IN_MILLIS as the max age normally, 0L when restoring track-info state. A
        // non-expandable playlist is built directly and shown at once.
        if (!Audio99640_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || intentExists) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // Built from the fixed asset path with the persisted shuffle and repeat modes,
                // owned by this activity's class name, and advancing automatically between tracks.
                playlist = new Playlist.Builder(this)
                        .setPath("Audio99640/playlist_540218_378700_99640")
                        .setContext(this)
                        .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                populateList(listView);
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio99640_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AnalyticsTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenTracker.init(this);
        // Records the display rotation at creation in the rotation field.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.onStart(this);
        ThemeUtils.applyActionBarTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both bindings share one guard, so they are always issued and later released together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.Valravia.SoundsRingtones.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The binding intent carries START and player type 0.
            audioIntent.putExtra("com.Valravia.SoundsRingtones.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A new task is needed on every start, because an AsyncTask instance can execute only once
        // and onStop cancels and discards the previous one.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        // Each receiver field is null after onStop, so every start registers a fresh receiver
        // exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Valravia.SoundsRingtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Valravia.SoundsRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Valravia.SoundsRingtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Valravia.SoundsRingtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Valravia.SoundsRingtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Valravia.SoundsRingtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Valravia.SoundsRingtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Re-reads the seek bar from the layout and, if the service is already bound from before,
        // resynchronises position and buttons.
        updateSeekBar();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AnalyticsTracker.onRestart();
            PlaylistStatus status = Audio99640_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AnalyticsTracker.onResume(this);
    }
    @Override
    public void onBackPressed() {
        AnalyticsTracker.onBackPressed(this);
        super.onBackPressed();
    }
    @Override
    protected void onPause() {
        AnalyticsTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio99640_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting serviceBinding together with serviceBound lets the next onStart bind again.
        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With title_text null, updateSeekBar sets the title again from the service after the next
        // bind, and the seek bar is looked up afresh.
        title_text = null;
        seekBar = null;
        hideProgress();
        AnalyticsTracker.onStop(this);
    }
    @Override
    protected void onDestroy() {
        AnalyticsTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from its scroll view only while the dialog is
        // showing; otherwise the last stored trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }
    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * as the JSON file afterwards, seeding its static slot with a base list of the same path and
     * modes. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner shows until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio99640_PlaylistManager.class);
        Playlist basePlaylist = new Playlist.Builder(this)
            .setPath("Audio99640/playlist_540218_378700_99640")
            .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (basePlaylist != null) {
            Audio99640_PlaylistManager.setCurrentPlaylist(basePlaylist);
            intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio99640_track_files);
            intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio99640_track_titles);
            intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio99640_track_descriptions);
            intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio99640_track_types);
            intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.FILENAME", "Audio99640_playlist.json");
            intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. On a fresh launch with a bound service it may start the first track,
     * as described at initialLoad in the service connection.
     */
    private void populateList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
            if (sp != null) {
                int index = sp.getInt("listIndex", 0);
                int top = sp.getInt("listTop", 0);
                // With nothing saved both values default to 0, which scrolls to the top of the
                // list.
                getListView().setSelectionFromTop(index, top);
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }
    /**
     * Selects the track in this screen's list, makes that list the service's list and sends the
     * play action with the index. If the service is not bound yet, the same intent is also used to
     * bind, and the seek bar is refreshed when the connection arrives.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter item serves only as an existence check; nothing is sent when it is null or
        // when no service is bound.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setContinuePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio99640.this,
                    audioService.getClass());
            serviceIntent.putExtra("com.Valravia.SoundsRingtones.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updateSeekBar take the new track's title from
            // the service.
            title_text = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Converts the row position to a playlist index; a negative result is ignored and nothing
        // plays.
        int index = position + listOffset;
        if (index >= 0)
            playTrackAt(index);
        super.onListItemClick(listView, view, position, id);
    }
    /**
     * Applies the repeat mode to the service and the local list, redraws the indicator and
     * persists the choice with a synchronous commit; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        SharedPreferences p = getSharedPreferences(ACTIVITY_NAME, Activity.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showMessage(msg);
    }
    /**
     * Switching to shuffle reshuffles the local list each time. The service's list is reshuffled
     * only when hasSameOrder reports that its order differs from the local list, so a list the
     * service shares with this screen keeps the order just produced.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.setPlaylistMode(mode);
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences p = getSharedPreferences(ACTIVITY_NAME, Activity.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showMessage(msg);
    }
    /**
     * Enum.valueOf never returns null and throws on an unknown stored name, so the fallback chain
     * below runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getSharedPreferences(ACTIVITY_NAME, Activity.MODE_PRIVATE);
        if (p != null) {
            repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same pattern for shuffle: SEQUENTIAL when nothing is stored, and the playlist or service
     * fallback is reached only without preferences.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences p = getSharedPreferences(ACTIVITY_NAME, Activity.MODE_PRIVATE);
        if (p != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(p.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Keeps the first visible row and its pixel offset from the top of the list, so
     * setSelectionFromTop can restore a partly scrolled row exactly; the playlist's state and
     * current index are stored alongside.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = (topView == null ? 0 : topView.getTop());
        SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    // Hands the newly loaded playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                // Both callers assign the playlist field just before calling, so this asks whether
                // the service already holds that exact object. A different playlist ends the
                // method without touching the service.
                if (!playing.isIdenticalTo(playlist)) {
                    if (!playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = playing.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. For example, if index 2 no longer matches and the item is found at 5
                    // in the new list, the new list is set to 5; lookup by item is tried first,
                    // then by uri.
                    if (playingIndex == -1 || !AudioItem.areEqual(playing.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = newPlaylist.indexOfItem(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The playing state is copied whenever the service had a list, so rows keep their
                // paused or playing marks after the swap.
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        mi.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                item = subMenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio99640.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Refresh saves the scroll position first so the rebuilt list reopens where the user
            // was, then re-expands the playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (ThemeUtils.handleOptionsItem(this, item))
                handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * True only when a service is bound, a playlist exists and the service holds that same
     * playlist; play controls, the receiver and the seek bar all key off this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The menu was registered on the ListView, whose ContextMenuInfo is an
        // AdapterContextMenuInfo carrying the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        Intent actionIntent;
        if (index != -1) {
            handled = true;
            index += listOffset;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled)
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (notificationMenuEnabled)
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (alarmMenuEnabled)
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        actionIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // The share text names the item with its contact details or uri;
                                // the app-name text is used when that comes back empty.
                                String shareText = describeItem(item);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                                actionIntent = new Intent(Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (actionIntent != null) {
                            startActivity(actionIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only stores the item and opens the progress dialog; onPrepareDialog
                            // for that dialog starts the actual metadata fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download with and without autoplay. A bound cache service is
                // called directly; otherwise the cache service is started with a DOWNLOAD intent
                // carrying the uri and the autoplay flag. Live streams and non-downloadable items
                // are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {
                            if (!item.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.getUri(), false, true);
                                } else {
                                    actionIntent = new Intent("com.Valravia.SoundsRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", item.getUri());
                                    actionIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUTOPLAY", true);
                                    startService(actionIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {
                            if (!item.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.getUri(), false, false);
                                } else {
                                    actionIntent = new Intent("com.Valravia.SoundsRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", item.getUri());
                                    actionIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUTOPLAY", false);
                                    startService(actionIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds, so they never affect another track.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;
                // Rewinds the track: the current one is also seeked to 0, and the cache value for
                // the item's uri is set to 0 whenever the cache service is bound; the list is
                // redrawn only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean deleteItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            deleteItem = true;
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheValue(playlist.getItemUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            deleteItem = true;
                            cacheService.setCacheValue(playlist.getItemUri(index), 0);
                        }
                        if (deleteItem) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded copy, either directly through the bound cache service or
                // by starting it with a DELETE intent for the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.getUri());
                            } else {
                                actionIntent = new Intent("com.Valravia.SoundsRingtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", item.getUri());
                                startService(actionIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled || super.onContextItemSelected(menuItem);
    }
    /**
     * Contents of the track-info dialog; all of them are saved and restored so the dialog can be
     * rebuilt after recreation.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Called by the metadata task listeners and the asset error path. It clears the pending
     * request, then on the handler's thread closes the progress dialog, fills the info fields and
     * opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity, so posting moves the dialog work onto the
            // UI thread whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference with the shared empty instance; null or empty metadata
                    // gives just the item title and no stream section.
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With a title "Radio" and a song "Tune", the dialog title becomes
                            // "Radio", two line separators, then "Tune".
                            trackInfoTitle = item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.getTitle();
                        }
                        String online;
                        // Any non-zero server status counts as online; the listener counts and
                        // bitrate are then formatted one per line.
                        if (metadata.getServerStatus() != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        String current = getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
                        String peak = getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
                        StringBuilder sb = new StringBuilder();
                        sb.append(online);
                        sb.append(lineSep);
                        sb.append(current);
                        sb.append(lineSep);
                        sb.append(peak);
                        sb.append(lineSep);
                        sb.append(maxListeners);
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, metadata.getBitrate()));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.getTitle();
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.getDescription();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
    /**
     * A null uri returns false, so a live stream without a uri shows the empty info at once
     * instead of fetching.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing the info dialog by OK or by cancel clears the flag, so
                                // it is not saved as open.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next request builds and prepares it from scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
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
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v;
                    v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // A null or empty title shows the no-title message instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            v.setText(getString(R.string.track_has_no_title));
                        } else {
                            v.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried by uri unless that uri returned empty metadata
                    // before; an empty result is remembered in lastBadHtml.
                    if (item.getTrackType().isLiveStream()) {
                        if (isDifferentFromLastHtml(item.getUri())) {
                            pendingItem = item;
                            MetadataTaskListener listener = new MetadataTaskListener() {
                                @Override
                                public final void onMetadataResult(TrackMetadata metadata) {
                                    if (metadata == TrackMetadata.empty()) {
                                        lastBadHtml = item.getUri();
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.getUri());
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataTaskListener listener = new MetadataTaskListener() {
                            @Override
                            public final void onMetadataResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor; other items are
                        // downloaded from their uri.
                        if (item.isAsset()) {
                            AssetTask task = new AssetTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.getUri();
                                String prefix = playlist.getFolder();
                                String path;
                                // With folder "sounds" and file "a.mp3" the asset path is
                                // "sounds/a.mp3"; a null or empty folder uses the file name alone.
                                if (prefix == null || "".equals(prefix)) {
                                    path = filename;
                                } else {
                                    path = prefix + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            DownloadTask task = new DownloadTask(listener);
                            trackInfoTask = task;
                            task.execute(item.getUri());
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Defaults to true when no TelephonyManager is available, and otherwise is true for any phone
     * type except NONE.
     */
    private boolean isPhoneDevice() {
        boolean deviceHasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            deviceHasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return deviceHasPhone;
    }
    /**
     * Requires writable external storage, unlike the cache pass, which also accepts read-only. It
     * refuses live streams and ringtones on devices without telephony, then hands the item, folder
     * and type to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.Valravia.SoundsRingtones.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.Valravia.SoundsRingtones.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        service.putExtra("com.Valravia.SoundsRingtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types used by the context menu have names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * Prefers the service's now-playing text, followed by the current item's uri when it has a
     * link. Without a track it describes the playlist's current item, and if the text is still
     * empty it uses the app name.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null &&
                audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    ! title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasLink()) {
                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0)
            text = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
    /**
     * Worked example: title "T" with no first phone, phone2 "p2" and website "w" gives "T (p2,
     * w)", followed by a space and the uri if the item has a link. Without a title the uri alone
     * is used; the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = title;
                String phone1 = item.getPhone1();
                String phone2 = item.getPhone2();
                String web = item.getWebsite();
                boolean hasPhone1 = phone1 != null && phone1.length() > 0;
                boolean hasPhone2 = phone2 != null && phone2.length() > 0;
                boolean hasWeb = web != null && web.length() > 0;
                if (hasPhone1 || hasPhone2 || hasWeb) {
                    text += " (";
                    if (hasPhone1) {
                        text += phone1;
                        if (hasPhone2) {
                            text += ", " + phone2;
                        }
                        if (hasWeb) {
                            text += ", " + web;
                        }
                    } else if (hasPhone2) {
                        text += phone2;
                        if (hasWeb)
                            text += ", " + web;
                    } else if (hasWeb) {
                        text += web;
                    }
                    text += ")";
                }
                if (item.hasLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.getUri();
                }
            } else {
                String filePath = item.getUri();
                if (filePath != null && filePath.length() > 0)
                    text = item.getUri();
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio99640.this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.Valravia.SoundsRingtones.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.Valravia.SoundsRingtones.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio99640.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio99640.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio99640.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            Audio99640.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The shuffle box toggles between the two modes and shows a toast naming the new
            // state.
            case R.id.indicator_shuffle_box:
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat_box:
                // The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }
    /**
     * Puts the indeterminate progress view in the refresh action; before the menu exists, the
     * request is remembered and applied by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }
    private void hideProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressPending = false;
    }
    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking() {
        if (blinkTimer != null && current_time != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            current_time.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The running flag keeps a second call from posting another tick while blinking is already
     * under way.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }
    /**
     * Looks the seek bar up again on every call, since onStop drops it. It is disabled unless the
     * service plays this playlist; otherwise it is sized to the duration, positioned, given a seek
     * listener and, while playing, the progress updater is started.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (title_text == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from the updater and the
                        // receiver never send the position back to the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * The manager reads the JSON file subject to the given max age and replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.LOAD",
                null,
                this,
                Audio99640_PlaylistManager.class);
        intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.FILENAME", "Audio99640_playlist.json");
        intent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The list travels through the manager's static slot rather than the intent, so it must be set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.Valravia.SoundsRingtones.Audio99640.PlaylistManager.action.SAVE",
                null,
                this,
                Audio99640_PlaylistManager.class);
        serviceIntent.putExtra("com.Valravia.SoundsRingtones.PlaylistManager.extra.FILENAME", "Audio99640_playlist.json");
        Audio99640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's playlist; in
        // every other case the play button shows instead.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Any mode without its own image falls back to the shuffle-off image.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    /**
     * Any mode without its own image falls back to the repeat-off image.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    private void showMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Views are looked up lazily on first use and cached; a layout without them makes the call a
     * no-op.
     */
    private void setTotalTime(String text) {
        if (total_time == null)
            total_time = (TextView) findViewById(R.id.time_total);
        if (total_time != null)
            total_time.setText(text);
    }
    private void setCurrentTime(String text) {
        if (current_time == null)
            current_time = (TextView) findViewById(R.id.time_current);
        if (current_time != null)
            current_time.setText(text);
    }
    /**
     * statusText is updated even when the title view is missing, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (title_text == null)
            title_text = (TextView) findViewById(R.id.track_title);
        if (title_text != null)
            title_text.setText(text);
    }
}
