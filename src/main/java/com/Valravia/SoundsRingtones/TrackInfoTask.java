package com.Valravia.SoundsRingtones;

import android.os.AsyncTask;

/**
 * Finds a track's metadata in the background and hands it to the listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final MetadataTaskListener listener;

    protected TrackInfoTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null)
            listener.onMetadataResult(metadata);
    }
}
