/*
 * Robolectric tests for the list screen, the playlist manager service and the Playlist model. The
 * screen tests put a playlist JSON file in the app's private storage and start the screen through
 * Host. They then check the rows shown, which row is bold, whether the refresh spinner is up, the
 * status read back with readStatus, and the file as read by Playlist.FileTask. Later tests send
 * intents to Audio99640_PlaylistManager or build Playlist objects directly. These check the status
 * each request stores, play order under each repeat mode, and the comparison and lookup methods.
 * The tests share three pieces of state: the file named FILE, the stored status, and the current
 * playlist set through setCurrentPlaylist and read through getCurrentPlaylist.
 */
package com.Valravia.SoundsRingtones;

import static com.Valravia.SoundsRingtones.Audio99640_PlaylistManager.*;
import static com.Valravia.SoundsRingtones.PlaylistStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file in the app's private storage; the screen, the manager and these
     * tests all read and write it.
     */
    private static final String FILE = "Audio99640_playlist.json";
    private static final String ID = "Audio99640/playlist_540218_378700_99640";
    /**
     * One hour in milliseconds. writeFile(HOUR) gives a file the screen loads as it stands, while
     * 25 * HOUR (90,000,000 ms) makes the manager report STALE.
     */
    private static final long HOUR = 3600000L;
    /** Two tracks unlike the shipped ones, with every field that a track keeps. */
    private static final String TRACKS = "[{uri:'low_tone.wav',title:Low,description:'',type:asset,"
            + "phone1:'',phone2:'',website:''},{uri:'http://x.test/b.mp3',title:Bark,description:Dog,"
            + "type:stream,phone1:'111',phone2:'222',website:'b.test'}]";
    /**
     * The Robolectric application of the running test, whose file storage and preferences every
     * helper below uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * Overwrites FILE with the given text exactly, so a test can store broken JSON such as "{id:"
     * as well as a full playlist.
     */
    private void write(String text) throws Exception {
        Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes(UTF_8));
    }

    /** The list screen's playlist file with TRACKS, saved that long ago. */
    private void writeFile(long age) throws Exception {
        // The text uses unquoted keys and single quotes, which org.json's lenient parser accepts.
        // savedAt is the current time minus age, so writeFile(HOUR) stamps the file one hour in
        // the past.
        write("{id:'" + ID + "',name:n,title:Sounds,description:Tones,version:'2',savedAt:"
                + (System.currentTimeMillis() - age) + ",tracks:" + TRACKS + "}");
    }

    private JSONObject json() throws Exception {
        // Reads FILE back as a JSONObject so single fields such as savedAt can be compared or
        // removed.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), UTF_8));
    }

    private Playlist readFile() throws Exception {
        // Parses the saved file with the same FileTask loader the app uses and wraps it in a
        // Playlist, so assertions compare playlists and not raw text.
        var task = new Playlist.FileTask();
        task.load(app, FILE);
        return new Playlist(task, app);
    }

    private static List<String> rows(Audio99640 activity) {
        // Collects the text of each child view the list has laid out. Every row must be a
        // TextView, or the cast fails.
        var list = activity.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    private static boolean bold(Audio99640 activity, int row) {
        // A row counts as bold only if its typeface is set and has the BOLD style bit; a null
        // typeface counts as not bold.
        Typeface face = ((TextView) activity.getListView().getChildAt(row)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    /** The refresh item's spinner: its action view, which the screen sets while it expands. */
    private static android.view.View spinner(Audio99640 activity) {
        // Reads the screen's private refreshMenuItem field by reflection. A null action view means
        // no spinner is showing.
        return ReflectionHelpers.<com.actionbarsherlock.view.MenuItem>getField(activity, "refreshMenuItem").getActionView();
    }

    @Test
    public void firstLaunchExpandsShowsAndSavesTheShippedTracks() throws Exception {
        // No file exists yet, so the screen must expand the three shipped tracks itself.
        Audio99640 activity = host.start();
        assertEquals(Arrays.asList("Low Tone", "High Tone", "Chime Tone"), rows(activity));
        assertTrue(bold(activity, 0));
        assertFalse(bold(activity, 1));
        assertNull(spinner(activity));
        // SAVED as the stored status, together with the file check below, shows that the expanded
        // list was written out.
        assertEquals(SAVED, readStatus(activity));
        assertTrue(readFile().hasSameContent(getCurrentPlaylist()));
    }

    @Test
    public void nextLaunchShowsTheFreshFileWithTheSavedModesAndKeepsEveryField() throws Exception {
        writeFile(HOUR);
        // The preference file name and keys must match the ones the screen reads. The modes are
        // stored as their enum constant names.
        app.getSharedPreferences("com.Valravia.SoundsRingtones.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // Taken before the start, because starting the screen rewrites the file.
        JSONObject written = json();
        Audio99640 activity = host.start();
        assertEquals(Arrays.asList("Low", "Bark"), rows(activity));
        var shown = getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, shown.getPlaylistMode());
        // The loaded playlist is saved again: every field but the save time comes back the same.
        JSONObject saved = json();
        // The file was stamped an hour in the past, so the save made at start always has a later
        // savedAt.
        assertTrue(saved.getLong("savedAt") > written.getLong("savedAt"));
        saved.remove("savedAt");
        written.remove("savedAt");
        assertEquals(written.toString(), saved.toString());
        assertTrue(readFile().hasSameContent(shown));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningMeanwhile() throws Exception {
        writeFile(HOUR);
        Audio99640 activity = host.start();
        // Presses the refresh item through the options panel, as a menu tap would.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        // The spinner is checked before host.run, while the expand is still pending. It must be
        // gone once that work has run.
        assertNotNull(spinner(activity));
        host.run();
        assertNull(spinner(activity));
        assertEquals(Arrays.asList("Low Tone", "High Tone", "Chime Tone"), rows(activity));
        // The refresh replaced the two-track file with the three shipped tracks.
        assertEquals(3, readFile().size());
    }

    @Test
    public void stopSavesAndRestartLoadsTheSavedFile() throws Exception {
        host.start();
        // Deleting the file means only a save made on stop can bring it back.
        app.deleteFile(FILE);
        host.activity.pause().stop();
        host.run();
        assertEquals(3, readFile().size());
        // The file now holds TRACKS, so the rows after restart show that resume loads from the
        // file and does not reuse the earlier list.
        writeFile(HOUR);
        host.activity.restart().resume();
        host.run();
        assertEquals(Arrays.asList("Low", "Bark"), rows(host.activity.get()));
    }

    @Test
    public void aStoredExpandOrSaveHoldsBackNewRequests() throws Exception {
        // The manager's preference file. Its "STATUS" key holds a PlaylistStatus name.
        var status = app.getSharedPreferences(PREFERENCES_NAME, 0);
        // A stored EXPANDING status makes the screen start with no adapter and the spinner up,
        // because it holds back its own expand.
        status.edit().putString("STATUS", "EXPANDING").commit();
        Audio99640 activity = host.start();
        assertNull(activity.getListAdapter());
        assertNotNull(spinner(activity));
        // A refresh gives the screen a playlist to save.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        host.run();
        // With the file gone and SAVING stored, stop must not write: the file is still missing at
        // the end.
        app.deleteFile(FILE);
        status.edit().putString("STATUS", "SAVING").commit();
        host.activity.pause().stop();
        host.run();
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void shareDescribesTheTrackWithItsPhonesWebsiteAndLink() throws Exception {
        writeFile(HOUR);
        Audio99640 activity = host.start();
        activity.getListView().getChildAt(1).performLongClick();
        // Reads the window's context menu from its private mContextMenu field by reflection.
        ContextMenu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        var share = (MenuItem) null;
        for (int i = 0; i < menu.size(); i++)
            share = menu.getItem(i).getGroupId() == 4 ? menu.getItem(i) : share;
        // Invokes the item by reflection, as if it were tapped.
        ReflectionHelpers.callInstanceMethod(share, "invoke");
        // The text is built from the title, phone1, phone2, website and uri of the second track.
        // The track's description, "Dog", does not appear.
        assertEquals("Listening to Bark (111, 222, b.test) http://x.test/b.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private PlaylistStatus request(String action, String filename) {
        // Sends the action to the manager with the file name as an extra, lets the work run, and
        // returns the status the manager stored.
        app.startService(new Intent(action, null, app, Audio99640_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename));
        host.run();
        return readStatus(app);
    }

    @Test
    public void managerReportsBadFilesAndRefusesRequestsItCannotDo() throws Exception {
        // No file has been written yet, so the load finds nothing.
        assertEquals(NOT_FOUND, request(ACTION_LOAD, FILE));
        writeFile(25 * HOUR);
        assertEquals(STALE, request(ACTION_LOAD, FILE));
        // Truncated JSON fails to parse, which gives ERROR_LOADING and not NOT_FOUND.
        write("{id:");
        assertEquals(ERROR_LOADING, request(ACTION_LOAD, FILE));
        // With no current playlist there is nothing to expand, so the request ends in
        // ERROR_EXPANDING.
        setCurrentPlaylist(null);
        assertEquals(ERROR_EXPANDING, request(ACTION_EXPAND, FILE));
        setCurrentPlaylist(new Playlist.Builder(ID, "n").build());
        // The same save fails with a null file name and succeeds with FILE.
        assertEquals(ERROR_SAVING, request(ACTION_SAVE, null));
        assertEquals(SAVED, request(ACTION_SAVE, FILE));
    }

    @Test
    public void cancelStopsAQueuedLoad() throws Exception {
        writeFile(HOUR);
        setCurrentPlaylist(null);
        // The service is built directly, not through startService, so its worker looper can be
        // reached and paused.
        var manager = Robolectric.buildService(Audio99640_PlaylistManager.class).create();
        // The looper in the private mServiceLooper field is the one that runs queued commands.
        Looper looper = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        // With the looper paused, the load and the cancel are both queued before either one runs.
        shadowOf(looper).pause();
        manager.withIntent(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE)).startCommand(0, 1);
        manager.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, 2);
        // Running the queue lets the cancel stop the load, so the status is CANCELLED_LOADING and
        // no playlist is set.
        shadowOf(looper).idle();
        assertEquals(CANCELLED_LOADING, readStatus(app));
        assertNull(getCurrentPlaylist());
    }

    /** Tracks a, b, c titled A, B, C. */
    private static Playlist abc() {
        // Three tracks built from parallel arrays of uris and titles. The two further arguments
        // are passed as null.
        return new Playlist.Builder(ID, "n").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, null, null).build();
    }

    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<>();
        // Records the index after each move that succeeds, and stops at the first failed move. For
        // abc() this gives [0, 1, 2], so the first move lands on index 0. The loop relies on the
        // playlist refusing to move past its end.
        while (playlist.moveToNext(Playlist.MoveReason.MANUAL))
            order.add(playlist.getCurrentIndex());
        return order;
    }

    @Test
    public void indexMovesFollowThePlayOrderAndTheRepeatMode() {
        Playlist playlist = abc();
        assertEquals(Arrays.asList(0, 1, 2), playOrder(playlist));
        // After the last failed move the index stays on the final track.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // Without repeat, moving back from index 0 fails and leaves the index where it was.
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps in both directions: back from 0 gives 2, and forward from 2 gives 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK with an AUTOMATIC move keeps the same track, so the index stays 0.
        assertTrue(playlist.moveToNext(Playlist.MoveReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        Playlist shuffled = abc();
        shuffled.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        // The shuffle is called after SHUFFLE mode is set. The set check below then requires each
        // of the three indexes to appear exactly once in the play order.
        shuffled.shuffle();
        List<Integer> order = playOrder(shuffled);
        assertNotEquals(Arrays.asList(0, 1, 2), order);
        assertEquals(3, new java.util.HashSet<>(order).size());
    }

    @Test
    public void comparisonsAndLookupsAnswerAsTheirNamesSay() {
        Playlist playlist = abc();
        Playlist copy = abc();
        // Same tracks, but a different id and name.
        Playlist other = new Playlist.Builder("other", "o").setTracks(playlist.getTracks()).build();
        // isSamePlaylist follows id and name: the copy with the same id matches, while the
        // playlist with the same tracks under another id does not.
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isSamePlaylist(other));
        assertTrue(other.hasSameContent(playlist));
        // hasSameContent follows the tracks, so an empty playlist with the same id does not match.
        assertFalse(new Playlist.Builder(ID, "n").build().hasSameContent(playlist));
        assertTrue(copy.hasSameOrder(playlist));
        copy.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        copy.shuffle();
        assertFalse(copy.hasSameOrder(playlist));
        // isIdenticalTo holds for the same object, but not for a separately built playlist with
        // equal content.
        assertTrue(playlist.isIdenticalTo(playlist));
        assertFalse(playlist.isIdenticalTo(abc()));
        // indexOfItem matches more than the uri: the same uri with title "X" is not found.
        assertEquals(1, playlist.indexOfItem(new AudioItem("b", "B", "", null, "", "", "")));
        assertEquals(-1, playlist.indexOfItem(new AudioItem("b", "X", "", null, "", "", "")));
        assertEquals(2, playlist.indexOfUri("c"));
        assertEquals(-1, playlist.indexOfUri("d"));
    }

    @Test
    public void theAssetFolderAloneGivesAPlayableList() throws Exception {
        // Builds the playlist from the asset folder at path ID alone, with no playlist file.
        Playlist playlist = new Playlist.Builder(app).setPath(ID).setContext(app).build();
        assertEquals(3, playlist.size());
        for (AudioItem item : playlist.getTracks()) {
            assertTrue(item.isAsset() && item.getTitle().length() > 0);
            // open throws if the asset is missing, so each track's uri must name a real file under
            // getFolder().
            app.getAssets().open(playlist.getFolder() + "/" + item.getUri()).close();
        }
    }
}
