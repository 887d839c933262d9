package com.Valravia.SoundsRingtones;

public class CachePrefs {
    public static boolean isDownloadAllowed() { return false; }
    public static boolean isStorageAvailable() { return false; }
}
