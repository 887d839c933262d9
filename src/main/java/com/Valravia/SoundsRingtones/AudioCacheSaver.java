package com.Valravia.SoundsRingtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given (extra AUDIO_CACHE) to the app-private file named by
 * FILENAME, then broadcasts SAVED, or ERROR when it could not, with that FILENAME, which is how
 * AudioCacheService tells its own save's result from any other.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.Valravia.SoundsRingtones.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.Valravia.SoundsRingtones.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Valravia.SoundsRingtones.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
