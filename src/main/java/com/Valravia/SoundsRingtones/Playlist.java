/*
 * Keeps a private copy of an ordered track list, a current index that starts at -1 (no track), and
 * a play order that maps positions to track indices for shuffle mode. moveToNext and
 * moveToPrevious find the current track's position, step one place, apply the repeat mode at
 * either end, and map the position back to a track index. Builder fills in the fields, can append
 * the asset files found in the folder taken from the id, then applies the modes and shuffles.
 * FileTask loads a playlist's fields from a JSON file for the Playlist(FileTask, Context)
 * constructor, or writes a playlist out with its save time. Whenever the number of tracks changes,
 * resetOrder must run, because trackAt reads order directly.
 */
package com.Valravia.SoundsRingtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order for shuffle, and the repeat and
 * playlist modes that decide how the index moves.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the index moves: a user's request, or the end of a track. */
    public enum MoveReason { MANUAL, AUTOMATIC }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    private final String id;
    private final String name;
    private final String folder;
    private final String title;
    private final String description;
    private final String version;
    private final List<AudioItem> tracks;
    /** Play order in shuffle mode: indices into tracks. */
    private int[] order;
    /**
     * -1 means no current track, so getCurrentItem gives null until an index is set or a move is
     * made.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    private String owner = "";
    private AudioService.State state = AudioService.State.Stopped;

    private Playlist(String id, String name, String title, String description, String version,
            List<AudioItem> tracks) {
        // Null fields become "", so equals calls such as the one in isSamePlaylist can't throw on
        // them.
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        // For an id "sounds/bells/list" the folder is "sounds/bells"; an id with no '/' gives "".
        int slash = this.id.lastIndexOf('/');
        this.folder = slash >= 0 ? this.id.substring(0, slash) : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.version = version != null ? version : "";
        // Copied, so later changes to the caller's list don't reach the playlist; Builder.build
        // adds to this copy directly.
        this.tracks = new ArrayList<AudioItem>(tracks);
        // The order must have one entry per track before trackAt or shuffle use it.
        resetOrder();
    }

    /** The play order that follows the list, one entry per track. */
    private void resetOrder() {
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** A playlist from a file that the task has loaded. */
    public Playlist(FileTask task, Context context) {
        this(task.id, task.name, task.title, task.description, task.version, task.tracks);
    }

    /**
     * True when the app ships the track arrays that the playlist manager expands a playlist from.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio99640_track_files).length > 0;
    }

    public int size() { return tracks.size(); }

    public AudioItem getItem(int index) {
        // An index out of range gives null rather than an exception.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the current index stays as it was.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isValidIndex(int index) { return index >= 0 && index < tracks.size(); }

    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * The first match wins; a null uri matches nothing, so it gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri))
                return i;
        }
        return -1;
    }

    /** The position of the current track in the play order. */
    private int playPosition() {
        // In sequential mode the position is the track index itself, and the order array is not
        // read, even after an earlier shuffle.
        if (playlistMode == PlaylistMode.SEQUENTIAL)
            return currentIndex;
        // With no current track (-1) nothing matches and the position is -1, so a following move
        // starts from either end.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        return -1;
    }

    private int trackAt(int position) {
        // The position must be in 0..size()-1.
        return playlistMode == PlaylistMode.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the
     * last track ALL_TRACKS wraps to the first and the other modes stay. Returns whether the
     * index is on a track to play.
     */
    public boolean moveToNext(MoveReason reason) {
        if (tracks.isEmpty())
            return false;
        // At a track's end ONE_TRACK keeps the index and answers true, so the same track plays
        // again; a MANUAL move still steps on.
        if (reason == MoveReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // From no current track the position is -1, so next is 0, the first track in play order.
        int next = playPosition() + 1;
        // With 3 tracks at position 2, next is 3: OFF and ONE_TRACK answer false with the index
        // unchanged, and ALL_TRACKS moves to position 0.
        if (next >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /** Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last. */
    public boolean moveToPrevious() {
        if (tracks.isEmpty())
            return false;
        int prev = playPosition() - 1;
        if (prev < 0) {
            // When there is no current track, playPosition gives -1 and prev is -2, so the index
            // moves to the last track whatever the repeat mode.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex))
                return false;
            prev = tracks.size() - 1;
        }
        currentIndex = trackAt(prev);
        return true;
    }

    /** A new play order of the same tracks, different from the last one where there are two or more. */
    public void shuffle() {
        // Kept to compare against the result, so that the loop can retry when the new order comes
        // out the same.
        int[] old = order.clone();
        do {
            // Fisher-Yates shuffle over the existing order, swapping each slot with a random slot
            // at or below it.
            for (int i = order.length - 1; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
        } while (order.length > 1 && java.util.Arrays.equals(old, order));
    }

    public RepeatMode getRepeatMode() { return repeatMode; }
    public void setRepeatMode(RepeatMode mode) { repeatMode = mode; }
    public PlaylistMode getPlaylistMode() { return playlistMode; }
    public void setPlaylistMode(PlaylistMode mode) { playlistMode = mode; }
    public AudioService.State getState() { return state; }
    public void setState(AudioService.State state) { this.state = state; }
    public String getFolder() { return folder; }
    public String getId() { return id; }
    public String getName() { return name; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getVersion() { return version; }

    public List<AudioItem> getTracks() { return Collections.unmodifiableList(tracks); }

    /** Same id: the same playlist, whatever its content. */
    public boolean isSamePlaylist(Playlist other) {
        // Ids are never null after the constructor, so only other needs a check.
        return other != null && id.equals(other.id);
    }

    public boolean hasSameContent(Playlist other) {
        // List equality: the same number of tracks, equal element by element, in the same order.
        return other != null && tracks.equals(other.tracks);
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Playlists in different modes count as differently ordered, even when both orders happen
        // to match.
        if (!hasSameContent(other) || playlistMode != other.playlistMode)
            return false;
        for (int i = 0; i < tracks.size(); i++) {
            // Compares the track played at each position; in sequential mode trackAt(i) is i on
            // both sides.
            if (trackAt(i) != other.trackAt(i))
                return false;
        }
        return true;
    }

    public boolean isIdenticalTo(Playlist other) {
        // Reference identity, stricter than the id, content and order comparisons above.
        return this == other;
    }

    /**
     * Builds a playlist. With a Context it is a new playlist for a path (its id, whose part before
     * the last '/' is the asset folder); with setContext its tracks are the assets in that folder.
     * With an id and name it copies a playlist and adds the tracks from resource arrays.
     */
    public static class Builder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so a cancel() made on another thread is seen by the checks in addTracks and
         * build.
         */
        private volatile State state = State.PENDING;
        private String id;
        private String name;
        private Context context;
        private AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private String owner = "";
        private String title;
        private String description;
        private String version;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * The argument is not kept; assets are listed only when setContext is called.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder setPath(String path) {
            id = path;
            // The name is the part after the last '/', or the whole path when there is none; path
            // must not be null.
            name = path.substring(path.lastIndexOf('/') + 1);
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAdvanceMode(AdvanceMode mode) {
            advanceMode = mode;
            return this;
        }

        public Builder setPlaylistMode(PlaylistMode mode) {
            playlistMode = mode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode mode) {
            repeatMode = mode;
            return this;
        }

        public Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder setTracks(List<AudioItem> items) {
            tracks.clear();
            tracks.addAll(items);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Stops adding as soon as the build is cancelled, so it can leave only part of the
            // files added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromName(at(trackTypes, i)), "", "", ""));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // When an array is null or shorter than files, the missing entries become "", e.g. 3
            // files with 2 titles give the third track an empty title.
            return values != null && i < values.length ? values[i] : "";
        }

        /** The playlist, or null when the build was cancelled. */
        public Playlist build() {
            // A build cancelled before it starts makes no playlist.
            if (isCancelled())
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name, title, description, version, tracks);
            if (context != null) {
                try {
                    // The folder is the id's part before its last '/', or "" when the id has none.
                    String[] files = context.getAssets().list(playlist.folder);
                    if (files != null) {
                        for (String file : files) {
                            int dot = file.lastIndexOf('.');
                            // The title is the file name without its extension: "bell.mp3" gives
                            // "bell"; ".wav" keeps its whole name because dot must be above 0.
                            playlist.tracks.add(new AudioItem(file, dot > 0 ? file.substring(0, dot) : file,
                                    "", AudioItem.TrackType.ASSET, "", "", ""));
                        }
                    }
                } catch (IOException e) {
                    // A listing failure is only logged; the playlist keeps the tracks it already
                    // has.
                    e.printStackTrace();
                }
                // The tracks may have grown, so the order is rebuilt to cover them.
                playlist.resetOrder();
            }
            playlist.advanceMode = advanceMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = owner;
            // Runs after the modes are copied, so a SHUFFLE playlist starts in a random order.
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            // A cancel that comes during the build throws away the finished playlist.
            if (isCancelled())
                return null;
            state = State.DONE;
            return playlist;
        }

        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public void cancel() { state = State.CANCELLED; }
        public boolean isCancelled() { return state == State.CANCELLED; }
    }

    /**
     * Reads a playlist from, or writes it to, an app-private JSON file with its save time.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was saved. */
        public long timestampMillis;
        /**
         * Only write reads it; a task made with FileTask() has none to write.
         */
        private final Playlist playlist;
        /**
         * These fields are filled by load and read by the Playlist(FileTask, Context) constructor.
         */
        String id;
        String name;
        String title;
        String description;
        String version;
        final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public FileTask() {
            this(null);
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file. FileNotFoundException when there is none; IOException when it
         * can't be read or parsed, with the state ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = State.RUNNING;
            // Opened before the try, so the finally block closes only a stream that was opened.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Cancellation is checked between reads; a cancelled load returns with the fields
                // left unset.
                while ((n = in.read(buffer)) > 0 && !isCancelled())
                    bytes.write(buffer, 0, n);
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // id, savedAt and tracks are required, and getString, getLong and getJSONArray
                // throw when they are missing; the optString fields fall back to "".
                id = json.getString("id");
                name = json.optString("name");
                title = json.optString("title");
                description = json.optString("description");
                version = json.optString("version");
                timestampMillis = json.getLong("savedAt");
                JSONArray list = json.getJSONArray("tracks");
                // Cleared so that a second load replaces the tracks instead of adding to them.
                tracks.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    tracks.add(new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.TrackType.fromName(t.optString("type")), t.optString("phone1"),
                            t.optString("phone2"), t.optString("website")));
                }
                state = State.DONE;
            } catch (JSONException e) {
                // Only JSON errors set ERROR; read errors leave the try as they are.
                state = State.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /** Writes the task's playlist and the time of saving. */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                // The save time is kept in the task as well as written to the file.
                timestampMillis = System.currentTimeMillis();
                json.put("savedAt", timestampMillis);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.getUri());
                    t.put("title", item.getTitle());
                    t.put("description", item.getDescription());
                    t.put("type", item.getTrackType().name().toLowerCase(java.util.Locale.US));
                    t.put("phone1", item.getPhone1());
                    t.put("phone2", item.getPhone2());
                    t.put("website", item.getWebsite());
                    list.put(t);
                }
                json.put("tracks", list);
                // Writes the bare UTF-8 JSON without a length, so load reads the file to its end;
                // the stream is not closed here.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
