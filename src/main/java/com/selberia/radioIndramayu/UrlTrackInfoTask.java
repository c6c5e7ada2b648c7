/*
 * Reads the tags of the track at the URL given as the first task parameter, through the shared
 * metadata reader.
 */
package com.selberia.radioIndramayu;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoTask.Listener listener;

    public UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        String url = params[0];
        // Passes an empty header map.
        readMetadata(retriever -> retriever.setDataSource(url, new HashMap<String, String>()), listener);
        return null;
    }
}
