package com.Valravia.SoundsRingtones;

public class DownloadTask extends TrackInfoTask<String> {
    public DownloadTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
