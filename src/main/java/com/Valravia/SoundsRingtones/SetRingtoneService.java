package com.Valravia.SoundsRingtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a bundled or linked sound as the ringtone, notification or alarm sound.
 * Audio99640.setAsSound starts it with the item, its playlist folder and the RingtoneManager type;
 * the outcome goes back to the screen as a RINGTONE_SET or an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Valravia.SoundsRingtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The system plays its sounds through the media store, which cannot reach the app's assets or
     * links, so the sound is first copied to the shared folder of its type. Any failed step ends
     * in ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        String result = "ERROR";
        try {
            // The asset path is built as Audio99640 builds it for track info; a link is read as is.
            String path = folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
            InputStream in = item.hasLink() ? new URL(item.getUri()).openStream()
                    : getAssets().open(path);
            try {
                // The media store makes the file in the shared folder of the type, as
                // getExternalStoragePublicDirectory names it, and registers it as that kind.
                ContentValues values = new ContentValues();
                values.put(Media.DISPLAY_NAME, new File(item.getUri()).getName());
                values.put(Media.TITLE, item.getTitle());
                values.put(Media.RELATIVE_PATH, getDirectory(type));
                values.put(Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** The shared folder for each of the three types that the context menu offers. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
