package com.Valravia.SoundsRingtones;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a linked track's own metadata from the link itself, as far as the file's INFO list. A
 * link that can't be opened or read gives TrackMetadata.empty().
 */
public class DownloadTask extends TrackInfoTask<String> {
    public DownloadTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try (InputStream in = new URL(params[0]).openStream()) {
            return TrackMetadata.readWave(in);
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }
}
