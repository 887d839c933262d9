package com.Valravia.SoundsRingtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled sound's own metadata from its asset: the bundled WAV files carry their song
 * title in a RIFF LIST/INFO chunk. An asset that can't be read gives TrackMetadata.empty().
 */
public class AssetTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // The stream is bounded by the descriptor's offset and length, and closing it closes the
        // descriptor that the activity opened.
        try (InputStream in = params[0].createInputStream()) {
            return TrackMetadata.readWave(in);
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }
}
