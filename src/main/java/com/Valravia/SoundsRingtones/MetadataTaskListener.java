package com.Valravia.SoundsRingtones;

/**
 * Gets the result of a track info task.
 */
public interface MetadataTaskListener {
    void onMetadataResult(TrackMetadata metadata);
}
