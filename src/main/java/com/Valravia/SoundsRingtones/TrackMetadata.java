package com.Valravia.SoundsRingtones;

/**
 * What is known of a track or a live stream's server.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public static TrackMetadata empty() { return EMPTY; }

    String songTitle = "";
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    public String getSongTitle() { return songTitle; }
    public int getServerStatus() { return serverStatus; }
    public int getCurrentListeners() { return currentListeners; }
    public int getUniqueListeners() { return uniqueListeners; }
    public int getPeakListeners() { return peakListeners; }
    public int getMaxListeners() { return maxListeners; }
    public int getBitrate() { return bitrate; }
}
