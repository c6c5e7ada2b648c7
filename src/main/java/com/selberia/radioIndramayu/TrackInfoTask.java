package com.selberia.radioIndramayu;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog; the screen holds one and cancels it.
 * Subclasses with a {@link Listener} read the track's tags through {@link #readMetadata}.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    /** Receives a track's tags, called on the background thread; any of them may be null. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Points a retriever at the track to read. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever);
    }

    /**
     * Reads title, album, artist and year of the track source names and hands them to listener,
     * nulls if the track cannot be read. A cancelled task calls nobody.
     */
    protected void readMetadata(Source source, Listener listener) {
        String title = null, album = null, artist = null, year = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (!isCancelled())
            listener.onTrackInfo(title, album, artist, year);
    }
}
