package com.Valravia.SoundsRingtones;

public class MetadataTask extends TrackInfoTask<String> {
    public MetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
