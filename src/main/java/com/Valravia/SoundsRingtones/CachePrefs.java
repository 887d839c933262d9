package com.Valravia.SoundsRingtones;

import android.os.Environment;

/**
 * When the audio cache may be used. Its files live on external storage (see AudioCacheMap), so
 * both answers follow that storage's state.
 */
public class CachePrefs {
    /** Whether queued downloads may be started: only when there is storage to hold them. */
    public static boolean isDownloadAllowed() { return isStorageAvailable(); }

    /** Whether cached files can be written and deleted: storage mounted read-write. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
