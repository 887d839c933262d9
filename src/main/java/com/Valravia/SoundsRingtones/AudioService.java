package com.Valravia.SoundsRingtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    private Playlist playlist;
    private State state = State.Stopped;

    public String getPlayAction() { return "com.Valravia.SoundsRingtones.audio.action.PLAY"; }
    public String getPauseAction() { return "com.Valravia.SoundsRingtones.audio.action.PAUSE"; }
    public String getStopAction() { return "com.Valravia.SoundsRingtones.audio.action.STOP"; }
    public String getPreviousAction() { return "com.Valravia.SoundsRingtones.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.Valravia.SoundsRingtones.audio.action.NEXT"; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void refresh() { }
    public void setContinuePlayback(boolean continuePlayback) { }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
    public String getNowPlayingText() { return ""; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isStreaming() { return false; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean hasTrack() { return false; }
    public int getDuration() { return -1; }
    public int getPosition() { return -1; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.setRepeatMode(mode); }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF; }
    public Playlist.PlaylistMode getPlaylistMode() { return playlist != null ? playlist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
