/*
 * Each test launches the list screen through Host, either on the bundled sounds or on a playlist
 * file written beforehand, then acts through views, menu ids, row taps and the seek bar's
 * listener. A receiver registered before the screen starts records each state name or error
 * message the service broadcasts, so whole sequences of transitions can be compared. Time moves
 * only when idle advances the main looper's clock, which is how track ends and the pause blink are
 * reached. The last test checks TimeFormatter on its own.
 */
package com.Valravia.SoundsRingtones;

import static com.Valravia.SoundsRingtones.AudioService.State.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback on the list screen, through Audio99640 with the real AudioService bound by the Host:
 * what a person does there, then the rules that playback rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = "com.Valravia.SoundsRingtones.";
    private final Host host = new Host();
    /**
     * State names and error messages, in the order their broadcasts arrive.
     */
    private final List<String> heard = new ArrayList<>();
    private Audio99640 activity;
    private AudioService service;

    /** Launches the list screen, hearing the service's state and error broadcasts as it does. */
    private void launch() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // The filter lists the default category so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // A state broadcast carries the state, and an error broadcast carries only its
                // message.
                heard.add(state != null ? state : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        activity = host.start();
        service = host.service(AudioService.class);
    }

    /** Launches with a saved playlist of these assets, titled "Track 0", "Track 1", ... */
    private void launch(String... files) throws Exception {
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < files.length; i++)
            tracks.put(new JSONObject().put("uri", files[i]).put("title", "Track " + i).put("type", "asset"));
        JSONObject json = new JSONObject().put("id", "Audio99640/playlist_540218_378700_99640")
                .put("savedAt", System.currentTimeMillis()).put("tracks", tracks);
        // Written to the file the screen reads at launch, so the screen starts on these tracks
        // instead of the bundled ones.
        try (OutputStream out = host.app.openFileOutput("Audio99640_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        launch();
    }

    private void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Picks the options menu item with this id, as a tap on it would.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        host.run();
    }

    private void tapRow(int i) {
        ListView list = activity.getListView();
        // Passes the row view, its position and an id equal to the position, as PlaylistAdapter
        // gives.
        list.performItemClick(list.getChildAt(i), i, i);
        host.run();
    }

    private int playing() {
        return service.getPlaylist().indexOfItem(service.getCurrentItem());
    }

    @Test
    public void firstLaunchPlaysTheFirstTrack() {
        launch();
        assertEquals(Playing, service.getState());
        // The first launch starts playing index 0 on its own.
        assertEquals(0, playing());
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTimes() {
        launch();
        heard.clear();
        tapRow(1);
        // A tap passes through Preparing before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        assertEquals(1, playing());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) view(R.id.seekbar)).getMax());
        // TRACK_MILLIS shows as 0:02, so it lies between 2000 and 2999 ms.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopRewinds() {
        launch();
        idle(1000);
        click(R.id.pause);
        assertEquals(Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        View time = view(R.id.time_current);
        idle(500);
        // While paused the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(Playing, service.getState());
        // Play resumes from the paused position instead of from the start.
        assertTrue(service.getPosition() >= 1000);
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        menu(R.id.stop);
        assertEquals(Stopped, service.getState());
        // Stop rewinds the bar and the time to zero.
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextMoveThePlaybackOrOnlyTheCursor() {
        launch();
        click(R.id.next);
        assertEquals(1, playing());
        click(R.id.prev);
        assertEquals(0, playing());
        assertEquals(Playing, service.getState());
        Playlist shown = service.getPlaylist();
        // The service gets another playlist, so next moves only the cursor of the playlist still
        // shown while the current item stays Low Tone.
        service.setPlaylist(new Playlist.Builder(activity).setPath("Other/list").build());
        click(R.id.next);
        assertEquals(1, shown.getCurrentIndex());
        assertEquals("Low Tone", service.getCurrentItem().getTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // fromUser is true, as when a person drags.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertTrue(service.getPosition() >= 1500);
        assertTrue(bar.getProgress() >= 1500);
        // 1500 ms shows as 0:01 because seconds are truncated.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void aTrackEndMovesOnAndStopsAfterTheLast() {
        launch();
        // The first track's end moves on to index 1; ending the last track, index 2, stops and
        // stays there.
        idle(Host.TRACK_MILLIS);
        assertEquals(1, playing());
        tapRow(2);
        idle(Host.TRACK_MILLIS);
        assertEquals(Stopped, service.getState());
        assertEquals(2, playing());
    }

    @Test
    public void indicatorsAndSubmenusSetTheModes() throws Exception {
        launch();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Starting at values()[0], each click moves to the next value and wraps: indexes 1, 2,
            // then 0.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
        }
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_repeat_one,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The repeat mode is kept in shared preferences under REPEAT_MODE by its enum name.
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.Valravia.SoundsRingtones.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // The window's options menu, prepared as the window does when a person opens it.
        Window window = activity.getWindow();
        // Reflection reads the menu the window keeps for its options panel, which Window exposes
        // through no public getter.
        Method panel = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
        Field field = state.getClass().getDeclaredField("menu");
        field.setAccessible(true);
        Menu options = (Menu) field.get(state);
        // Preparing the panel is what sets the check marks from the service's current modes.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatOneAndAllAndShuffleAtTheEnds() throws Exception {
        launch("low_tone.wav", "high_tone.wav");
        menu(R.id.repeat_mode_single);
        heard.clear();
        idle(Host.TRACK_MILLIS);
        // Repeat one restarts the same track, so it passes through Preparing and Playing again and
        // stays at index 0.
        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        assertEquals(0, playing());
        menu(R.id.repeat_mode_all);
        tapRow(1);
        idle(Host.TRACK_MILLIS);
        // Repeat all wraps from the last track back to the first.
        assertEquals(0, playing());
        menu(R.id.repeat_mode_off);
        click(R.id.indicator_shuffle_box);
        tapRow(1);
        idle(Host.TRACK_MILLIS);
        // With shuffle on and repeat off, the end of row 1 plays index 0, and the next end stops.
        assertEquals(0, playing());
        assertEquals(Playing, service.getState());
        idle(Host.TRACK_MILLIS);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void aSoundThatCannotBePlayedEndsInTheError() throws Exception {
        launch("low_tone.wav", "missing.wav");
        heard.clear();
        tapRow(1);
        // A missing asset goes Preparing, then Stopped, then an error naming the track's title,
        // which also replaces the title on screen.
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play Track 1"), heard);
        assertEquals("Unable to play Track 1", text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRow() throws Exception {
        launch();
        menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        // A long press opens row 2's context menu.
        activity.getListView().getChildAt(2).performLongClick();
        // The row's menu as the window shows it; its items all have the row's position as id,
        // so Share, the last, is picked as a person's tap does.
        Field field = activity.getWindow().getClass().getDeclaredField("mContextMenu");
        field.setAccessible(true);
        Menu rowMenu = (Menu) field.get(activity.getWindow());
        android.view.MenuItem share = rowMenu.getItem(rowMenu.size() - 1);
        assertEquals("Share", share.getTitle());
        // Calls the menu item's public invoke method by reflection so the pick runs as a tap
        // would.
        share.getClass().getMethod("invoke").invoke(share);
        assertEquals("Listening to Chime Tone",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkPlaysAsAStreamAndIsSharedWithIt() throws Exception {
        launch("low_tone.wav", "http://localhost/tone.wav");
        tapRow(1);
        assertEquals(Playing, service.getState());
        // A link plays as a stream instead of an asset.
        assertTrue(service.isStreaming());
        menu(R.id.share);
        // A link's share text adds its URL after the title.
        assertEquals("Listening to Track 1 http://localhost/tone.wav",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotatingKeepsTitleListPositionAndPlayback() throws Exception {
        // Thirty rows, so row 12 can be the first visible one.
        String[] files = new String[30];
        Arrays.fill(files, "high_tone.wav");
        launch(files);
        activity.getListView().setSelection(12);
        idle(500);
        host.activity.recreate();
        // recreate builds a new activity instance, so the field is read again.
        activity = host.activity.get();
        host.run();
        assertEquals("Track 0", text(R.id.track_title));
        assertEquals(12, activity.getListView().getFirstVisiblePosition());
        assertEquals(Playing, service.getState());
        // Playback carried on through the rotation from the position it had reached.
        assertTrue(service.getPosition() >= 500);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        // 65000 ms is 65 s, which is 1 minute 5 seconds, and the seconds are padded to two digits.
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("10:00", TimeFormatter.format(600000));
    }
}
