/*
 * Reads the chosen playback type from the default shared preferences.
 */
package com.selberia.radioIndramayu;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored "playback_type" setting, STREAM when none is stored.
     */
    public static PlaybackType getPlaybackType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlaybackType
        // constant.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
