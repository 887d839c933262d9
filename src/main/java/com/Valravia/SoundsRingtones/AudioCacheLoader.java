package com.Valravia.SoundsRingtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from the app-private file named by FILENAME and broadcasts LOADED with
 * it (extra AUDIO_CACHE), or ERROR when the file can't be read, with that FILENAME. A file that
 * does not exist yet loads as an empty map: AudioCacheService only saves a file it has loaded.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(openFileInput(fileName));
            try {
                broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            broadcastIntent.setAction("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
