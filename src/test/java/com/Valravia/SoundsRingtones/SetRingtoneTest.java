/*
 * Robolectric tests for setting a listed track as the ringtone, the notification sound or the
 * alarm sound from the dialog that a long click on a row opens. choose opens that dialog, clicks
 * an entry by its label and lets the service run. assertDefault then checks three things: the
 * system default for the type is a media row flagged for that kind, its file lies in the matching
 * shared folder, and its bytes equal the bundled asset. writePlaylist replaces the shipped tracks
 * with a fresh playlist file. The refusal tests check the toast for each refused choice and that
 * no default was set.
 */
package com.Valravia.SoundsRingtones;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private final Host host = new Host();

    @Before
    public void mountStorage() {
        // External storage starts mounted in each test. The refusal test unmounts it and then
        // mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void ringtoneFromTheContextMenu() throws Exception {
        Audio99640 activity = host.start();
        choose(activity, 0, "Ringtone");
        // Row 0 of the shipped list is low_tone.wav.
        assertDefault(TYPE_RINGTONE, Media.IS_RINGTONE, DIRECTORY_RINGTONES, "low_tone.wav");
        // A successful set ends with a RINGTONE_SET broadcast from the service.
        assertEquals("com.Valravia.SoundsRingtones.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void notificationSoundFromTheContextMenu() throws Exception {
        Audio99640 activity = host.start();
        choose(activity, 1, "Notification sound");
        assertDefault(TYPE_NOTIFICATION, Media.IS_NOTIFICATION, DIRECTORY_NOTIFICATIONS,
                "high_tone.wav");
    }

    /** The alarm comes after a ringtone on another track, which keeps its own default. */
    @Test
    public void alarmSoundFromTheContextMenu() throws Exception {
        Audio99640 activity = host.start();
        choose(activity, 0, "Ringtone");
        choose(activity, 2, "Alarm sound");
        assertDefault(TYPE_ALARM, Media.IS_ALARM, DIRECTORY_ALARMS, "chime_tone.wav");
        // Setting the alarm from another track leaves the earlier ringtone in place.
        assertDefault(TYPE_RINGTONE, Media.IS_RINGTONE, DIRECTORY_RINGTONES, "low_tone.wav");
    }

    /** A linked track is read from its link: the served sound becomes the alarm sound. */
    @Test
    public void alarmSoundFromADownloadLink() throws Exception {
        byte[] wave = host.app.getAssets().open("Audio99640/chime_tone.wav").readAllBytes();
        // Port 0 lets the system pick a free port on the loopback address. The server returns the
        // chime asset's bytes at /bell.wav.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", exchange -> {
            // The declared length equals the body length, so the response is complete once the
            // body is written.
            exchange.sendResponseHeaders(200, wave.length);
            exchange.getResponseBody().write(wave);
            exchange.close();
        });
        server.start();
        try {
            // A download-type track pointing at the server's chosen port.
            writePlaylist("{\"uri\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/bell.wav\",\"type\":\"download\"}");
            choose(host.start(), 0, "Alarm sound");
        } finally {
            // The server is stopped even if choose fails. choose has already run the service, so
            // the download is finished by the time the server stops.
            server.stop(0);
        }
        // The served bytes were those of chime_tone.wav, so matching that asset shows the sound
        // was taken from the link.
        assertDefault(TYPE_ALARM, Media.IS_ALARM, DIRECTORY_ALARMS, "chime_tone.wav");
    }

    @Test
    public void refusalsShowTheirMessagesAndSetNothing() throws Exception {
        // Row 1 is a live_stream track, which cannot be set as any sound.
        writePlaylist("{\"uri\":\"low_tone.wav\",\"type\":\"asset\"},"
                + "{\"uri\":\"http://127.0.0.1/live\",\"type\":\"live_stream\"}");
        Audio99640 activity = host.start();
        choose(activity, 1, "Alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", getTextOfLatestToast());

        // Unmounted storage refuses the set. Storage is mounted again so the checks that follow
        // test only the phone case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, "Notification sound");
        assertEquals("Storage is not available to set the notification sound",
                getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A menu opened before the radio is gone still holds the entry; choosing it is refused.
        AlertDialog menu = openMenu(activity, 0);
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // PHONE_TYPE_NONE is applied only after the menu is open, so the choice itself must check
        // again and refuse.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(menu, "Ringtone");
        assertEquals("This device has no phone, so it has no ringtone", getTextOfLatestToast());
        // A menu opened now leaves the Ringtone entry out.
        assertFalse(labels(openMenu(activity, 0)).contains("Ringtone"));

        // None of the refusals above set any of the three defaults.
        for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void aSoundThatCannotBeCopiedEndsInError() throws Exception {
        // An asset that does not exist cannot be copied, so the service broadcasts ERROR and sets
        // no default.
        writePlaylist("{\"uri\":\"missing.wav\",\"type\":\"asset\"}");
        Audio99640 activity = host.start();
        choose(activity, 0, "Notification sound");
        assertEquals("com.Valravia.SoundsRingtones.SetRingtoneService.ERROR", lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
    }

    /** Long-clicks the row, chooses the entry, as a person would, and lets the service run. */
    private void choose(Audio99640 activity, int row, String label) {
        click(openMenu(activity, row), label);
        host.run();
    }

    private AlertDialog openMenu(Audio99640 activity, int row) {
        // Long-clicks the row, runs pending work, and returns the dialog that was shown last.
        activity.getListView().getChildAt(row).performLongClick();
        host.run();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog menu, String label) {
        ListView list = menu.getListView();
        // Clicks the entry at the label's position in the dialog's list. The entry's child view
        // must already be laid out.
        int i = labels(menu).indexOf(label);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    private static List<String> labels(AlertDialog menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            labels.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
        return labels;
    }

    /**
     * The default of the type is a sound of that kind in the shared folder of that kind, with the
     * same bytes as the bundled sound.
     */
    private void assertDefault(int type, String kind, String folder, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentResolver resolver = host.app.getContentResolver();
        // The selection kind=1 keeps only rows flagged for that kind, so moveToFirst fails if the
        // default is not such a sound.
        try (Cursor row = resolver.query(uri, new String[] {Media.DATA}, kind + "=1", null, null);
                InputStream copy = resolver.openInputStream(uri);
                InputStream bundled = host.app.getAssets().open("Audio99640/" + asset)) {
            assertTrue(row.moveToFirst());
            // The parent folder of the DATA path must be the shared folder for the type, such as
            // DIRECTORY_ALARMS.
            assertEquals(folder, new File(row.getString(0)).getParentFile().getName());
            assertArrayEquals(ByteStreams.toByteArray(bundled), ByteStreams.toByteArray(copy));
        }
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The action of the most recent broadcast the application sent.
        return sent.get(sent.size() - 1).getAction();
    }

    private void writePlaylist(String tracks) throws Exception {
        try (OutputStream out = host.app.openFileOutput("Audio99640_playlist.json", 0)) {
            // Standard quoted JSON, stamped with the current time so the screen takes it as fresh
            // and shows these tracks.
            out.write(("{\"id\":\"Audio99640/playlist_540218_378700_99640\",\"savedAt\":"
                    + System.currentTimeMillis() + ",\"tracks\":[" + tracks + "]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
