package com.Valravia.SoundsRingtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Valravia.SoundsRingtones.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/***
  This service class manages the audio cache.
  It is driven by intents and may be bound to an activity.
  The audio cache can be loaded from and saved to data files, and
  items can be downloaded into it or deleted from it.
***/
public class AudioCacheService extends Service implements CacheController {

    private CacheController cache = new AudioCacheMap();
    private CacheController.StatusListener listener;
    private final Handler handler = new Handler();
    private String loadedFileName = "";
    private String pendingLoadFileName = "";
    private boolean saving;
    private boolean loading;
    private String savingFileName;
    private String loadingFileName;
	private AudioCacheSaverReceiver saverReceiver; // registered listener for AudioCacheSaver broadcasts
	private AudioCacheLoaderReceiver loaderReceiver; // registered listener for AudioCacheLoader broadcasts
	private FileDownloaderReceiver downloaderReceiver; // registered listener for FileDownloader broadcasts

    /** Called when the service is created */
    @Override
    public void onCreate() {
        // A fresh map is made instead of using the shared EMPTY instance, so setListener below
        // never attaches to that shared object.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is sent both as an app broadcast and to the single listener of a
        // bound client, if there is one.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String filePath, final Status status) {
                // Broadcast status change to other instances
                broadcastStatusChange(filePath, status);
                // Broadcast status change to local listener
                if(listener != null) {
                    listener.onStatusChanged(filePath, status);
                }
            }
        }); // end cache.setListener(StatusListener)

        // Each receiver is registered only while its field is null, which prevents a second
        // registration. onDestroy unregisters it and clears the field again.
        if(downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.Valravia.SoundsRingtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Valravia.SoundsRingtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Valravia.SoundsRingtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Valravia.SoundsRingtones.FileDownloader.broadcast.ERROR");
            // The broadcasts this class sends carry the same category.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        } // end downloaderReceiver

        if(saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        } // end saverReceiver

        if(loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        } // end loaderReceiver
    } // end onCreate()

    // Registers a receiver for broadcasts sent by this application's own services
    private void registerAppReceiver(final BroadcastReceiver receiver,
                                     final IntentFilter filter) {
        // The receiver-export flag exists from API 33. With RECEIVER_NOT_EXPORTED, broadcasts from
        // other apps are not delivered to these receivers. Older versions take no flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    } // end registerAppReceiver(BroadcastReceiver,IntentFilter)

    /** onStartCommand(Intent,int,int)
        The Android service calls this method when the service is started,
        for example, by using the startService() method.
        This implementation saves or loads the audio cache, and downloads
        or deletes cached files.
    **/
    @Override
    public int onStartCommand(final Intent intent,
                                    final int flags, final int startId) {
        final String action = intent.getAction();
        // START only makes sure the service is running. SET_ITEM also takes no action.
        if(action.equals("com.Valravia.SoundsRingtones.AudioCache.action.START")) {
            // nothing to do, the service is started
        } else if(action.equals("com.Valravia.SoundsRingtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE intent with a missing or empty file name uses this fixed
            // name, so the two actions meet on the same file.
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.Valravia.SoundsRingtones_cache.dat";
            } // end if file name
            startSave(fileName); // local save
        } else if(action.equals("com.Valravia.SoundsRingtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.Valravia.SoundsRingtones_cache.dat";
            } // end if file name
            startLoad(fileName); // local load
        } else if(action.equals("com.Valravia.SoundsRingtones.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.Valravia.SoundsRingtones.AudioCache.action.DOWNLOAD")) {
            // When FROM_URI is missing, downloadFile returns false and nothing is queued.
            downloadFile(
                intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI"),
                intent.getBooleanExtra("com.Valravia.SoundsRingtones.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.Valravia.SoundsRingtones.extra.AUTOPLAY", false)
            ); // end downloadFile()
        } else if(action.equals("com.Valravia.SoundsRingtones.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI"));
        } // end if action
        // do not restart the service if it gets killed
        return Service.START_NOT_STICKY;
    } // end onStartCommand(Intent,int,int)

    // Sends the cache to AudioCacheSaver unless this file is already being saved
    private final void startSave(final String fileName) {
        // A save is skipped only when the same file name is already being saved. Another name
        // replaces savingFileName, so the saver receiver then drops the earlier save's result,
        // because it no longer matches.
        if(fileName != null && fileName.length() > 0 && cache != null &&
           !fileName.equals(savingFileName)) {
            // 1. intent to start AudioCacheSaver Service
            // 2. pass cache in extras
            // 3. start the Service
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
            // The in-progress name is recorded before the service starts, so the result broadcast
            // can be matched against it.
            saving = true;
            savingFileName = fileName;
            startService(saverIntent);
        } // end if cache
    } // end startSave(String)

    // Starts AudioCacheLoader unless this file is already being loaded
    final void startLoad(final String fileName) {
        // Like startSave, this skips only a repeat of the file already loading. It does not wait
        // for a save in progress.
        if(fileName != null && fileName.length() > 0 && cache != null &&
           !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loaderIntent);
            // remove the last pending file to load
            if(fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            } // end if fileName
        } // end if cache
    } // end startLoad(String)

    /** Queue an audio cache map to load from the given file path.
        Audio cache is saved to file first if previously loaded,
        and the new cache is loaded once the old cache is saved.
     */
    public final void queueLoad(final String fileName) {
        // There are three cases. With nothing loaded yet, the file loads at once. With another
        // file loaded, that file is saved first and the saver receiver starts the queued load on
        // SAVED, CANCELLED or ERROR. With the same file, any queued load is dropped. Example: with
        // "a.dat" loaded, queueLoad("b.dat") saves "a.dat", then loads "b.dat" when that save
        // reports back.
        if(fileName != null && fileName.length() > 0) {
            if(loadedFileName == null || loadedFileName.length() == 0) {
                startLoad(fileName);
            } else if(!fileName.equals(loadedFileName)) {
                // Only one load is held at a time, so a later queueLoad overwrites an earlier one
                // that has not started yet.
                pendingLoadFileName = fileName;
                // save oldCache first
                startSave(loadedFileName);
            } else {
                // remove the last pending file to load
                pendingLoadFileName = "";
            } // end if loadedFileName
        } // end if fileName
    } // end queueLoad(String)

    /** Downloads a file to the device's local storage.
        If the file is already cached and a download is not forced, an
        "already in cache" broadcast is sent instead.

        @param fromUrl
            The source URL location from which the file will be downloaded.
        @param forceDownload
            Whether to download even if the file is already cached.
        @param autoplay
            Passed along with the resulting broadcasts.
        @return <code>true</code> if the file is already cached or is
            queued for download by this method, or <code>false</code>
            otherwise.
    **/
    public final boolean downloadFile(final String fromUrl,
                                      final boolean forceDownload,
                                      final boolean autoplay) {
        // Invalid input returns false before any status change.
        if(cache == null || fromUrl == null || fromUrl.length() <= 0) {
            return false; // cache map must exist
        } // end if cache
        // check if a file with this FROM_URI has already been downloaded.
        if(!forceDownload && cache.isCached(fromUrl)) {
            final String toPath = cache.getFilePath(fromUrl);
            final File file = new File(toPath);
            if(file.exists()) {
                // The item is marked READY and ALREADY_IN_CACHE is sent in place of a download.
                // Storage availability is not checked on this path.
                cache.setStatus(fromUrl, Status.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", fromUrl);
                broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.TO_PATH", toPath);
                broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true; // already in cache
            } // end if exists
        }
        if(!CachePrefs.isStorageAvailable()) {
            return false;
        }
        // QUEUED is set before the downloader starts. DOWNLOADING is set later, when
        // FileDownloaderReceiver gets the downloader's broadcast.
        cache.setStatus(fromUrl, Status.QUEUED);
        // ok now we actually attempt to download the file.
        File toDirectory = new File(cache.getCacheDirectory());
        // The mkdirs result is not checked. It is false when the directory already exists.
        toDirectory.mkdirs();
        final String toPath = cache.generatePath(fromUrl);
        // The generated path is stored before the intent is built, so TO_PATH below and the item's
        // stored path are the same string.
        cache.setFilePath(fromUrl, toPath);
        final Intent downloadIntent = new Intent(
            this,
            FileDownloader.class
        ); // end downloadIntent
        downloadIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", fromUrl);
        downloadIntent.putExtra("com.Valravia.SoundsRingtones.extra.TO_PATH", cache.getFilePath(fromUrl));
        downloadIntent.putExtra("com.Valravia.SoundsRingtones.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUTOPLAY", autoplay);
        // forceDownload only skips the cache check above. The downloader is always told not to
        // overwrite.
        downloadIntent.putExtra("com.Valravia.SoundsRingtones.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable to the downloader.
        final ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.Valravia.SoundsRingtones.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes
        ); // end downloadIntent
        startService(downloadIntent);
        return true; // ok this download is queued
    } // end downloadFile(String,boolean,boolean)

    /** Cancels the download of a file if it is currently downloading.

        @param fromUrl
            The source URL location of the file being downloaded.
    **/
    public final void cancelDownload(final String fromUrl) {
        if(cache == null || fromUrl == null || fromUrl.length() <= 0) {
            return; // cache map must exist
        } // end if cache
        final Status status = cache.getStatus(fromUrl);
        // Only an item in DOWNLOADING is cancelled. A QUEUED item gets no cancel request. Its
        // status changes when the downloader sends CANCELLED.
        if(status == Status.DOWNLOADING) {
            // ask the downloader service to cancel this download
            Intent cancelIntent = new Intent(
                "com.Valravia.SoundsRingtones.FileDownloader.action.CANCEL", null,
                getApplicationContext(),
                FileDownloader.class
            );
            cancelIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", fromUrl);
            startService(cancelIntent);
        } // end if status
    } // end cancelDownload(String)

    /**
     * Delete the cached audio file from local storage, if it exists.
     *
     * Note: this action deletes the entire file, if possible, from its
     * location.
     *
     * @param fromUrl
     *      The source location URL of the file to be deleted
     */
    public final boolean deleteCachedFile(final String fromUrl) {
        // This returns false for empty input, unavailable storage or an item that is not cached.
        // In those cases no state changes.
        if(cache == null || fromUrl == null || fromUrl.length() <= 0 ||
           !CachePrefs.isStorageAvailable()) {
            return false; // cache map must exist
        } else if(!cache.isCached(fromUrl)) {
            return false; // item is not cached
        } // end if cache
        // An item with no stored path reports true without changing its flag or status.
        final String path = cache.getFilePath(fromUrl);
        if(path == null || path.length() <= 0) {
            return true;
        } // end if path
        final File file = new File(path);
        // When the file is already gone, the item is reset without a DELETED broadcast.
        if(!file.exists()) {
            // nothing to delete, just reset the item
            cache.setCacheFlag(fromUrl, false);
            cache.setStatus(fromUrl, Status.READY);
            return true;
        } // end if file
        // delete the file in the background, then reset the item or report the error
        final FileDeleter deleter = new FileDeleter(
            new FileDeleter.DeleteCallback() {
              @Override
              public final void onDeleteResult(boolean result) {
                  if(result) {
                      cache.setCacheFlag(fromUrl, false);
                      cache.setStatus(fromUrl, Status.READY);
                      broadcastDeleted(fromUrl, path);
                  } else {
                      String message = getString(
                          R.string.unable_to_delete_file,
                          path
                      );
                      broadcastErrorMessage(fromUrl, message);
                  } // end if result
              } // end onDeleteResult(boolean)
        }); // end deleter
        deleter.execute(path);
        return true;
    } // end deleteCachedFile(String)

    /** Gets the cache directory */
    @Override
	public final String getCacheDirectory() {
        // Every CacheController method below forwards to the map. Once onDestroy has cleared the
        // cache, they return an empty value, false or Status.NONE, or do nothing.
        return cache != null ? cache.getCacheDirectory() : "";
    } // end getCacheDirectory()

    /** Get a cache item by Key */
    @Override
	public final CacheItem getCacheItem(final String key) {
        return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
    } // end getCacheItem(String)

    /** Whether the cache has an item for this key */
    @Override
	public final boolean hasItem(final String key) {
        return cache != null ? cache.hasItem(key) : false;
    } // end hasItem(String)

    /** Whether the item for this key is cached */
    @Override
	public final boolean isCached(final String key) {
        return cache != null ? cache.isCached(key) : false;
    } // end isCached(String)

    /** Sets the cache flag of an item */
    @Override
	public final void setCacheFlag(final String key, final boolean hasFile) {
        if(cache != null) {
            cache.setCacheFlag(key, hasFile);
        } // end if cache
    } // end setCacheFlag(String,boolean)

    /** Sets the cache value interpreted by the cache controller */
    @Override
	public final void setCacheValue(final String key, final int cacheValue) {
        if(cache != null) {
            cache.setCacheValue(key, cacheValue);
        } // end if cache
    } // end setCacheValue(String,int)

    /** Get the item's progress status */
    @Override
	public final Status getStatus(final String key) {
        return cache != null ? cache.getStatus(key) : Status.NONE;
    } // end getStatus(String)

    /** Sets the item's progress status */
    @Override
	public final void setStatus(final String key, final Status status) {
        if(cache != null) {
            cache.setStatus(key, status);
        } // end if cache
    } // end setStatus(String, Status)

    /** Sets the item's progress status */
    @Override
	public final void setStatusAt(final String key, final int itemIndex,
                                  final Status status) {
        if(cache != null) {
            cache.setStatusAt(key, itemIndex, status);
        } // end if cache
    } // end setStatusAt(String, int, Status)

    /** Sets an item's file path */
    @Override
	public final void setFilePath(final String key, final String path) {
        if(cache != null) {
            cache.setFilePath(key, path);
        } // end if cache
    } // end setFilePath(String,String)

    /** Gets an item's file path */
    @Override
	public final String getFilePath(final String key) {
        return cache != null ? cache.getFilePath(key) : "";
    } // end getFilePath(String)

    /** Gets an item's temporary file path */
    @Override
	public final String getTempPath(final String key) {
        return cache != null ? cache.getTempPath(key) : "";
    } // end getTempPath(String)

    /** Generates an item's file path (does not store) */
    @Override
	public final String generatePath(final String key) {
        return cache != null ? cache.generatePath(key) : "";
    } // end generatePath(String)

    /** Sets this listener so it is called any time status changes */
    @Override
	public final void setListener(CacheController.StatusListener listener) {
        // Only one listener is kept. Setting another replaces it, and null stops local
        // notifications.
        this.listener = listener;
    } // end setListener(CacheController.StatusListener)

    /** Called when the service is being destroyed */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // savingFileName is cleared before the final startSave below, so the duplicate check there
        // cannot block saving the loaded file.
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        } // end if saverReceiver
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        } // end if loaderReceiver
        // save the audio cache
        startSave(loadedFileName);
        if(cache != null) {
            // The listener is detached so later changes on the map no longer reach this service.
            cache.setListener(null);
        } // end if cache
        // The cache is dropped only after startSave has put it into the saver intent. After this,
        // every CacheController method returns its fallback value.
        cache = null;
    } // end onDestroy()

    /** Called when the service has been bound to a client */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    } // end onBind(Intent)

    /** Called when the service has been unbound from a client */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true; // we want onRebind()
    } // end onUnbind(Intent)

    /**
     * The send methods below all add CATEGORY_DEFAULT, matching the category on this class's own
     * filters.
     */
    final void broadcastDownloading(final String fromUrl, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    } // end broadcastDownloading(String,String)

    final void broadcastDownloaded(final String fromUrl, final String toPath,
                                   final boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    } // end broadcastDownloaded(String,String,boolean)

    final void broadcastStatusChange(final String fromUrl, final Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so renaming a constant changes what
        // receivers get.
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.STATUS", status.name());
        // Status broadcasts carry the URL under FILE, not FROM_URI.
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILE", fromUrl);
        sendBroadcast(broadcastIntent);
    } // end broadcastStatusChange(String,Status)

    final void broadcastSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    } // end broadcastSaved(String)

    final void broadcastLoaded(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    } // end broadcastLoaded(String)

    final void broadcastCancelled(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    } // end broadcastCancelled(String)

    final void broadcastDeleted(final String fromUrl, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    } // end broadcastDeleted(String,String)

    final void broadcastError() {
       Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty here because this error concerns no single file.
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    } // end broadcastError()

    final void broadcastErrorFile(final String url) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILE", url);
        sendBroadcast(broadcastIntent);
    } // end broadcastErrorFile(String)

    final void broadcastErrorMessage(final String url, final String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILE", url);
        sendBroadcast(broadcastIntent);
    } // end broadcastErrorMessage(String, String)

	/**
	 * This receiver handles the loader's results for the file named in loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filePath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
				// Results for any file other than the one being loaded are ignored, so a stale or
				// duplicate loader broadcast cannot replace the cache.
				if(filePath == null || !filePath.equals(loadingFileName)) {
	                return;
	            } // end if filePath
                // The loaded map replaces the current cache whole, and the old map's unsaved state
                // is lost. This is why queueLoad saves the loaded file before loading another.
                loadedFileName = filePath;
                cache = (AudioCacheMap) intent.getParcelableExtra(
				        "com.Valravia.SoundsRingtones.extra.AUDIO_CACHE"
                ); // end cache
                if(filePath.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                } // end if filePath
                // The loaded map is a new object with no listener, so the relay set in onCreate is
                // attached again here. Keep both listener bodies the same.
                cache.setListener(new CacheController.StatusListener() {
                    @Override
                    public final void onStatusChanged(final String filePath,
                                                      final Status status) {
                        // Broadcast status change to other instances
                        broadcastStatusChange(filePath, status);
                        // Broadcast status change to local listener
                        if(listener != null) {
                            listener.onStatusChanged(filePath, status);
                        }
                    }
                }); // end cache.setListener(StatusListener)
	            broadcastLoaded(filePath);
                loading = false;
                loadingFileName = "";
	        } else if("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filePath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
				if(filePath == null || !filePath.equals(loadingFileName)) {
	                return;
	            } // end if filePath
                // A cancelled or failed load leaves the current cache and loadedFileName
                // unchanged.
                broadcastCancelled(filePath);
                loading = false;
                loadingFileName = "";
	        } else if("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filePath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
				if(filePath == null || !filePath.equals(loadingFileName)) {
	                return;
	            } // end if filePath
                broadcastError();
                loading = false;
                loadingFileName = "";
	        } // end if action
	    } // end onReceive(Context,Intent)
	} // end class AudioCacheLoaderReceiver

	/**
	 * This receiver handles the saver's results for the file named in savingFileName. Any of the
	 * three outcomes releases a queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            final String filePath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
                // A save that ends in SAVED, CANCELLED or ERROR always frees the queued load, so a
                // failed save still lets the next file load.
                if(filePath != null && filePath.equals(savingFileName)) {
                    broadcastSaved(filePath);
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null &&
                       pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    } // end if pendingLoadFileName
                } // end if filePath
            } else if("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            final String filePath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
                if(filePath != null && filePath.equals(savingFileName)) {
                    broadcastCancelled(filePath);
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null &&
                       pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    } // end if pendingLoadFileName
                } // end if filePath
            } else if("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	            final String filePath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
                if(filePath != null && filePath.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null &&
                       pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    } // end if pendingLoadFileName
                } // end if filePath
	        } // end if action
	    } // end onReceive(Context,Intent)
	} // end class AudioCacheSaverReceiver

    /**
     * This receiver turns the downloader's broadcasts into item status changes and AudioCache
     * broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Valravia.SoundsRingtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI");
                // Downloader updates for URLs that have no item in the current map are ignored,
                // for example after a load has replaced the map.
                if(fromUrl == null || fromUrl.length() <= 0 ||
                   !cache.hasItem(fromUrl)) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.TO_PATH");
                cache.setStatus(fromUrl, Status.DOWNLOADING);
                broadcastDownloading(fromUrl, toPath);
            }
            if("com.Valravia.SoundsRingtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI");
                if(fromUrl == null || fromUrl.length() <= 0 ||
                   !cache.hasItem(fromUrl)) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.TO_PATH");
                // The cache flag is set before the status, so anything reacting to DOWNLOADED
                // already finds the item flagged as cached.
                cache.setCacheFlag(fromUrl, true);
                cache.setStatus(fromUrl, Status.DOWNLOADED);
                final boolean autoplay = intent.getBooleanExtra(
                        "com.Valravia.SoundsRingtones.extra.AUTOPLAY",
                        false
                ); // end autoplay
                broadcastDownloaded(fromUrl, toPath, autoplay);
            } else if("com.Valravia.SoundsRingtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI");
                if(fromUrl == null || fromUrl.length() <= 0 ||
                   !cache.hasItem(fromUrl)) {
                    return;
                }
                // A cancel only changes the status. The status listener is what reports it.
                cache.setStatus(fromUrl, Status.CANCELLED);
            } else if("com.Valravia.SoundsRingtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FROM_URI");
                if(fromUrl == null || fromUrl.length() <= 0 ||
                   !cache.hasItem(fromUrl)) {
                    return;
                }
                cache.setStatus(fromUrl, Status.ERROR);
                final String errorMessage = intent.getStringExtra(
                        "com.Valravia.SoundsRingtones.extra.ERROR_MESSAGE"
                ); // end errorMessage
                if(errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromUrl, errorMessage);
                } else {
                    broadcastError();
                } // end if errorMessage
            } // end if action
        } // end void onReceive(Context,Intent)
    } // end class FileDownloaderReceiver
} // end class AudioCacheService
