/*
 * Builds a Playlist from a bundled asset through its Builder and checks the loaded items, the
 * index that next and previous return under each play and repeat mode, and isSameAs. Every test
 * calls assetPlaylist for its own instance, so changes to the cursor, mode or items made in one
 * test never reach another.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The asset playlist (the path the screen takes when the list is not expandable) and the cursor's
 * rules under the play and repeat modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Sets assetPath before calling load and then build, so each call yields a new Playlist read
     * from the same asset.
     */
    private static Playlist assetPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.assetPath = "Radio168512/radio_playlist_0";
        return builder.load(RuntimeEnvironment.getApplication()).build();
    }

    @Test
    public void assetPlaylistHoldsTheStations() {
        Playlist playlist = assetPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("Indramayu FM", playlist.getItem(0).title);
        assertTrue(playlist.getItem(1).trackType.isLiveStream());
        // The asserted folder is the part of the asset path before the slash: "Radio168512" from
        // "Radio168512/radio_playlist_0".
        assertEquals("Radio168512", playlist.assetFolder);
    }

    @Test
    public void cursorFollowsRepeatModes() {
        Playlist playlist = assetPlaylist();
        // From a fresh cursor, COMPLETION gives 0, then 1, then -1 once it passes the second and
        // last item under the default repeat mode.
        assertEquals(0, playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(1, playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(-1, playlist.next(Playlist.Trigger.COMPLETION));
        // A MANUAL next from index 1 wraps to 0, where a completion at the end gave -1; previous
        // from 0 wraps back to 1.
        playlist.setCurrentIndex(1);
        assertEquals(0, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.previous());

        // ALL_TRACKS makes completion at index 1 wrap to 0; ONE_TRACK keeps completion on 0, while
        // MANUAL still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.Trigger.COMPLETION));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(1, playlist.next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = assetPlaylist();
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // With two items, shuffle has only one other index to choose, so from 0 the expected
        // sequence is 1, 0, 1, ..., given by 1 - i % 2.
        for (int i = 0; i < 10; i++)
            assertEquals(1 - i % 2, playlist.next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void sameAsIgnoresItemsButNotIdentity() {
        Playlist playlist = assetPlaylist();
        Playlist other = assetPlaylist();
        // isSameAs still holds with the items cleared and a different play mode; changing id alone
        // breaks it.
        other.items.clear();
        other.playMode = Playlist.PlayMode.SHUFFLE;
        assertTrue(playlist.isSameAs(other));
        other.id = "another";
        assertFalse(playlist.isSameAs(other));
    }
}
