package com.Valravia.SoundsRingtones;

public class AssetTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return TrackMetadata.empty();
    }
}
