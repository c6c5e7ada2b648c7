/*
 * Opens a station's info dialog from the row's long-press menu and checks its text views in three
 * cases: against a running ShoutcastServer on loopback, for a station with no server, and for a
 * saved playlist whose single track has metadata registered with ShadowMediaMetadataRetriever. The
 * last test calls ShoutcastInfo.parse directly on /7.html bodies. showInfo waits with pumpUntil
 * until the latest dialog has a title_text view, and text returns null for any view that is not
 * VISIBLE, so an expected null means the field is hidden.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import shoutcast.ShoutcastServer;

/**
 * A station's info from its context menu, against the Shoutcast stand-in; and the reading of
 * the server's /7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class StationInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Only the live-station test creates a server; stopServer shuts it down after that test even
     * when an assertion fails.
     */
    private ShoutcastServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Long-presses the row, picks Station info and waits for the info dialog.
     */
    private Dialog showInfo(Radio168512 activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // clickOnItem(0) picks the first entry of the long-press menu, which showInfo treats as
        // Station info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // pumpUntil keeps running pending work until the latest dialog is the info dialog, which
        // has title_text, rather than the menu.
        host.pumpUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden and gone views both read as null, so the tests can assert that a field is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStationShowsItsServersFigures() throws Exception {
        // Port 18001, a song title containing a comma, 128 kbps and a limit of 100 listeners.
        server = new ShoutcastServer(18001, "Morning, news", 128, 100);
        server.start();
        // The server counts a listener before it sends the response headers, so once this stream
        // is open, /7.html reports 1 current, 1 peak and 1 unique listener. The try block keeps
        // the connection open while the dialog loads.
        try (InputStream stream = new URL("http://localhost:18001/stream").openStream()) {
            stream.read(new byte[100]);
            Dialog dialog = showInfo(host.launch(), 0);
            // The dialog joins its lines with the platform line separator, so the expected strings
            // are built with it too.
            String nl = System.getProperty("line.separator");
            // The title text is the station title, a blank line, and then the song title taken
            // from the server.
            assertEquals("Indramayu FM" + nl + nl + "Morning, news", text(dialog, R.id.title_text));
            assertEquals(String.join(nl, "Online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                    "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
            assertEquals("News and music from Indramayu", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void stationWhoseServerIsDownShowsTitleAndDescriptionOnly() throws Exception {
        // Nothing listens for the second station, so the server figures stay hidden while the
        // title and description still show.
        Dialog dialog = showInfo(host.launch(), 1);
        assertEquals("Pantura Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("Tarling and dangdut all day", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoComesFromItsMetadata() throws Exception {
        String url = "http://localhost:18003/song.mp3";
        // Writes a fresh saved playlist, with the asset's id and the current timestamp, so the
        // launch loads this single http track instead of the asset's stations.
        Files.write(host.app.getFileStreamPath("Radio168512_playlist.json").toPath(), ("{\"id\":\"Radio168512/radio_playlist_0\","
                + "\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[{\"uri\":\"" + url + "\",\"title\":\"Song\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Metadata is registered under the track's url; no album is added, so album_text stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tarling Night");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ade");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = showInfo(host.launch(), 0);
        assertEquals("Tarling Night", text(dialog, R.id.title_text));
        assertEquals("Ade", text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void sevenHtmlIsReadWithCommasInTheSongAndEmptyWhenItDoesNotParse() {
        // The figures are read in order: current, status, peak, max, unique and bitrate. The song
        // title is everything after the sixth comma, which is how "A, B, C" keeps its commas.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,50,5,64,A, B, C</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.getSongTitle());
        // "3,1,x" does not parse, and parse then returns the very instance that empty() returns,
        // which assertSame checks.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>3,1,x</body></html>"));
    }
}
