package com.Valravia.SoundsRingtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled sounds from the playlist's asset
 * folder, links as streams. The list screen binds to it to read the playback and starts it with
 * the play, pause, stop, previous and next actions. It tells the screen what happens through the
 * broadcasts that Audio99640.AudioServiceReceiver reads, and at a track's end it moves on as the
 * playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Valravia.SoundsRingtones.";

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The track the player holds; the playlist's cursor may move on without it. */
    private AudioItem item;
    private String nowPlayingText = "";
    private boolean continuePlayback;

    public String getPlayAction() { return "com.Valravia.SoundsRingtones.audio.action.PLAY"; }
    public String getPauseAction() { return "com.Valravia.SoundsRingtones.audio.action.PAUSE"; }
    public String getStopAction() { return "com.Valravia.SoundsRingtones.audio.action.STOP"; }
    public String getPreviousAction() { return "com.Valravia.SoundsRingtones.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.Valravia.SoundsRingtones.audio.action.NEXT"; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** A playlist just handed over takes the playback state, which the screen saves with it. */
    public void refresh() {
        if (playlist != null)
            playlist.setState(state);
    }

    /**
     * Whether a play request for the track already playing lets it go on. The screen clears it
     * before it asks for a track, so a tapped row that is playing starts again from its beginning.
     */
    public void setContinuePlayback(boolean continuePlayback) { this.continuePlayback = continuePlayback; }

    public AudioItem getCurrentItem() { return item; }
    public String getNowPlayingText() { return nowPlayingText; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isStreaming() { return item != null && !item.isAsset() && !isStopped(); }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }

    /** True once the player is prepared: only then has it a duration and a position. */
    public boolean hasTrack() { return state == State.Playing || state == State.Paused; }
    public int getDuration() { return hasTrack() ? player.getDuration() : -1; }
    public int getPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }

    /** The screen hears where playback went through POSITION_CHANGED, once the seek is done. */
    public void seekTo(int position) {
        if (hasTrack())
            player.seekTo(position);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.setRepeatMode(mode); }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF; }
    public Playlist.PlaylistMode getPlaylistMode() { return playlist != null ? playlist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious())
                start(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL))
                start(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** The paused track resumes, and the playing one goes on when continuePlayback says so. */
    private void play(int index) {
        AudioItem requested = playlist != null ? playlist.getItem(index) : null;
        if (requested != null && requested.isSameAs(item)
                && (isPaused() || isPlaying() && continuePlayback)) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                player.start();
                setState(State.Playing);
            }
        } else {
            start(index);
        }
    }

    /** Starts the playlist's track at index from its beginning; onPrepared plays it. */
    private void start(int index) {
        AudioItem next = playlist != null ? playlist.getItem(index) : null;
        if (next == null)
            return;
        playlist.setCurrentIndex(index);
        release();
        item = next;
        nowPlayingText = next.getTitle().length() > 0 ? next.getTitle() : next.getUri();
        setState(State.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (next.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + next.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(next.getUri());
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops; the ERROR broadcast comes last, so the screen keeps its message as the title. */
    private void fail() {
        String message = getString(R.string.unable_to_play, nowPlayingText);
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(State newState) {
        state = newState;
        refresh();
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void send(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS wraps, OFF stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.AUTOMATIC))
            start(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }
}
