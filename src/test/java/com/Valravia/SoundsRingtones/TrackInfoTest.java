/*
 * Robolectric tests for the track info dialog: each test launches the activity, long-clicks a row,
 * picks the first context-menu entry, lets pending work run, then reads the dialog's sections by
 * view id. Network cases serve a page from a local HTTP server and write a one-track playlist file
 * before launch, counting requests so that refetches show up. The last two tests call the
 * status-page parser and the WAVE reader directly, including inputs they reject.
 */
package com.Valravia.SoundsRingtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected status for the page served in the live-stream test: the fields 5,1,9,32,4,128 read
     * as 5 listeners, status 1 (online), peak 9, max 32, 4 unique and 128 kbps.
     */
    private static final String STATUS = "Server is online\nListeners: 5 (4 unique)\n"
            + "Peak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps";
    private final Host host = new Host();
    /**
     * Counts requests to the local server; tests assert 1 to show that a result is fetched once
     * and then reused.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test used only bundled tracks; stop(0) closes without waiting for open
        // exchanges.
        if (server != null)
            server.stop(0);
    }

    /**
     * Serves body (404 when null) at path on this machine, and launches with a playlist of one
     * track, "Radio", of that type, linked to file on that server.
     */
    private Audio99640 startWithTrack(String type, String file, String path, byte[] body) throws Exception {
        // Port 0 takes a free port, which is read back below to build the track's URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            // For 404, a length of -1 tells HttpServer that no body follows; for 200 the exact
            // length is declared before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        JSONObject track = new JSONObject().put("type", type).put("title", "Radio")
                .put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file)
                .put("description", "Talk and music all day long. ".repeat(100));
        JSONObject playlist = new JSONObject().put("id", "Audio99640/playlist_540218_378700_99640")
                .put("savedAt", System.currentTimeMillis()).put("tracks", new JSONArray().put(track));
        // Written before host.start() so that the playlist file exists when the activity launches.
        try (OutputStream out = host.app.openFileOutput("Audio99640_playlist.json", Context.MODE_PRIVATE)) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        return host.start();
    }

    /** Long-clicks the row and picks "Track info", the context menu's first entry. */
    private static void askTrackInfo(Audio99640 activity, int row) {
        activity.getListView().getChildAt(row).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    /** The text of a section of the info dialog, null when the section is hidden. */
    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledSoundShowsItsTitleSongTitleAndDescription() {
        askTrackInfo(host.start(), 0);
        // The title section holds the track title, a blank line, then the song title.
        host.run();
        assertEquals("Low Tone\n\nLow Tone", text(R.id.title_text));
        assertEquals("A calm 440 Hz tone.", text(R.id.description_text));
        assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertNull(text(R.id.artist_text));
    }

    /** The info dialog is shown again for the next track, prepared with that track's text. */
    @Test
    public void secondTrackInfoShowsTheSecondTrack() {
        Audio99640 activity = host.start();
        askTrackInfo(activity, 0);
        host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The first dialog is closed before asking again, so the check proves that the new dialog
        // holds row 1's text and not row 0's.
        askTrackInfo(activity, 1);
        host.run();
        assertEquals("High Tone\n\nHigh Tone", text(R.id.title_text));
        assertEquals("A short 880 Hz beep.", text(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        Audio99640 activity = host.start();
        askTrackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Before host.run() the task has not finished, so the latest dialog is still the progress
        // dialog.
        assertTrue(progress instanceof ProgressDialog);
        TrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        // A cancelled task opens no info dialog, so the progress dialog stays the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveStreamShowsItsServersStatusAndKeepsItOnRotation() throws Exception {
        // The empty file name makes the URI the server root, yet the status page is requested at
        // /7.html on that host, as the hit count shows.
        Audio99640 activity = startWithTrack("live_stream", "", "/7.html",
                "<html><body>5,1,9,32,4,128,Tune, live</body></html>".getBytes(StandardCharsets.UTF_8));
        askTrackInfo(activity, 0);
        host.run();
        // Everything after the sixth comma-separated field is the song title, so its comma
        // survives.
        assertEquals("Radio\n\nTune, live", text(R.id.title_text));
        assertEquals(STATUS, text(R.id.shoutcast_text));
        ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 50);
        Dialog before = ShadowDialog.getLatestDialog();
        host.rotate();
        // Rotation builds a new dialog but restores its text and scroll position without a second
        // request, as the hit count of 1 shows.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Radio\n\nTune, live", text(R.id.title_text));
        assertEquals(STATUS, text(R.id.shoutcast_text));
        assertEquals(50, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
        assertEquals(1, hits.get());
    }

    @Test
    public void unreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // A null body makes the server answer 404.
        Audio99640 activity = startWithTrack("live_stream", "", "/7.html", null);
        askTrackInfo(activity, 0);
        host.run();
        assertEquals("Radio", text(R.id.title_text));
        // With no readable status, only the track title shows and the status section is hidden.
        assertNull(text(R.id.shoutcast_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        askTrackInfo(activity, 0);
        host.run();
        assertEquals("Radio", text(R.id.title_text));
        // One hit after two requests for info: the failure is kept and not retried.
        assertEquals(1, hits.get());
    }

    @Test
    public void downloadLinkShowsTheSongTitleOfTheLinkedFile() throws Exception {
        // The bundled high tone is served as a download, so the song title must come from the
        // fetched bytes.
        byte[] wave = host.app.getAssets().open("Audio99640/high_tone.wav").readAllBytes();
        askTrackInfo(startWithTrack("download", "high.wav", "/high.wav", wave), 0);
        host.run();
        assertEquals("Radio\n\nHigh Tone", text(R.id.title_text));
    }

    @Test
    public void statusPageParsingAndItsErrors() throws Exception {
        TrackMetadata metadata = MetadataTask.parse("<html><head><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>12,0,30,64,7,96,A &amp; B, C</body></html>");
        // The entity is decoded and the title keeps its comma; the second field, 0 here, is the
        // server status.
        assertEquals("A & B, C", metadata.getSongTitle());
        assertEquals(0, metadata.getServerStatus());
        // Four fields are too few, and a non-numeric first field is rejected; both return the
        // shared empty metadata.
        assertSame(TrackMetadata.empty(), MetadataTask.parse("<body>1,1,2,3</body>"));
        assertSame(TrackMetadata.empty(), MetadataTask.parse("<body>x,1,2,3,4,5,Song</body>"));
        // Binding and then closing a socket leaves a port with no listener, so the connection
        // fails and doInBackground returns the empty metadata.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertSame(TrackMetadata.empty(),
                new MetadataTask(null).doInBackground("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    }

    @Test
    public void waveInfoAfterTheAudioDataIsFoundAndOtherFilesHaveNone() throws Exception {
        // 48 bytes: the RIFF size 40 is 48 minus the 8-byte header; the 3-byte data chunk takes 4
        // bytes with its pad byte; the LIST size 16 covers INFO, INAM, its size and 4 text bytes.
        ByteBuffer wave = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        wave.put("RIFF".getBytes()).putInt(40).put("WAVEdata".getBytes()).putInt(3).putInt(0)
                .put("LIST".getBytes()).putInt(16).put("INFOINAM".getBytes()).putInt(4).put("Odd\0".getBytes());
        // The title is found after the data chunk, and the trailing NUL is dropped from INAM.
        assertEquals("Odd", TrackMetadata.readWave(new ByteArrayInputStream(wave.array())).getSongTitle());
        // Input that does not start with RIFF yields the empty metadata.
        assertSame(TrackMetadata.empty(), TrackMetadata.readWave(new ByteArrayInputStream("ID3 tag, no RIFF".getBytes())));
    }
}
