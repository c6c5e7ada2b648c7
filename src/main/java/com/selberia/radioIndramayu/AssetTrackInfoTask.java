package com.selberia.radioIndramayu;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset track, given its open descriptor, which it closes when done. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        readMetadata(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), listener);
        try {
            afd.close();
        } catch (IOException ignored) {
        }
        return null;
    }
}
