/*
 * Launches Radio168512 through AppHost and checks the station rows, the saved
 * Radio168512_playlist.json and how old it may be before a launch rebuilds the list, the toolbar
 * refresh with its expanded action view, and how ScrimInsetsFrameLayout draws a top inset. Between
 * launches, editSavedFile rewrites the saved JSON, so the first row shows which source a launch
 * used: "Saved FM" means it read the file, "Indramayu FM" means it built the list again. After a
 * refresh, host.pump runs the pending work before the rows and the file are read.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The station list, refresh and the project's own views, through the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * JUnit creates a new instance of the class for each test, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * Reads the title view of each child the RecyclerView currently holds, in child order, so only
     * rows that are laid out appear in the result.
     */
    static List<String> rows(Radio168512 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private File savedFile() {
        // getFileStreamPath resolves the name inside the app's private files directory, which is
        // where the screen saves its list.
        return host.app.getFileStreamPath("Radio168512_playlist.json");
    }

    /**
     * Rewrites the saved list with a new first title and save time, so a relaunch shows whether it
     * loaded the file or built the list anew.
     */
    private void editSavedFile(long ageMillis) throws Exception {
        // replace changes every occurrence of the title, and replaceAll sets the saved time to now
        // minus ageMillis; for example, 60_000 makes the save look one minute old.
        String json = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8)
                .replace("Indramayu FM", "Saved FM")
                .replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - ageMillis));
        Files.write(savedFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstLaunchBuildsTheStationListAndSavesIt() {
        Radio168512 activity = host.launch();
        assertEquals(Arrays.asList("Indramayu FM", "Pantura Radio"), rows(activity));
        assertTrue(savedFile().exists());
        // After the first launch has written the file, readStatus reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio168512_PlaylistManager.readStatus(activity));
    }

    @Test
    public void relaunchWithinADayLoadsTheSavedList() throws Exception {
        host.launch();
        // 60_000 ms is one minute, well within a day, so the relaunch keeps the edited title.
        editSavedFile(60_000);
        assertEquals(Arrays.asList("Saved FM", "Pantura Radio"), rows(host.launch()));
    }

    @Test
    public void relaunchAfterADayBuildsTheListAgain() throws Exception {
        host.launch();
        // 25 * 60 * 60 * 1000 = 90,000,000 ms, or 25 hours, which is past a day, so the relaunch
        // rebuilds the list and the edit is gone.
        editSavedFile(25 * 60 * 60 * 1000L);
        assertEquals(Arrays.asList("Indramayu FM", "Pantura Radio"), rows(host.launch()));
    }

    @Test
    public void refreshBuildsTheListAgainWhileItsProgressShows() throws Exception {
        Radio168512 activity = host.launch();
        // An age of 0 keeps the file fresh, so the next launch shows the edit; the launch after it
        // supplies the activity whose refresh is tested.
        editSavedFile(0);
        assertEquals(Arrays.asList("Saved FM", "Pantura Radio"), rows(host.launch()));
        activity = host.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Selecting refresh returns true and expands the item's action view, which stays expanded
        // until pump lets the rebuild finish and it collapses.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh)));
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.pump();
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Indramayu FM", "Pantura Radio"), rows(activity));
        // Refresh also rewrites the saved file with the rebuilt titles, replacing "Saved FM".
        assertTrue(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8).contains("Indramayu FM"));
    }

    /**
     * Draws the view at its current size into an ARGB_8888 bitmap, so the view must already be
     * laid out with a nonzero width and height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimViewsPaintTheirInsetsAndTheTitleKeepsFocus() {
        Radio168512 activity = host.launch();
        // Climbs two parents up from music_controls to reach the ScrimInsetsFrameLayout; the cast
        // fails if the layout nesting changes.
        ScrimInsetsFrameLayout root = (ScrimInsetsFrameLayout) activity.findViewById(R.id.recycler).getRootView()
                .findViewById(R.id.music_controls).getParent().getParent();
        int x = root.getWidth() / 2;
        Bitmap before = draw(root);
        // A 10-pixel top inset puts y = 5 inside the scrim band and y = 15 below it. The red
        // channel is expected to scale by 0xbb / 0xff, so 255 becomes 187, within a tolerance of
        // 1.
        root.fitSystemWindows(new Rect(0, 10, 0, 0));
        Bitmap after = draw(root);
        // The top band is darkened by the scrim; below it nothing changes.
        assertEquals(Color.red(before.getPixel(x, 5)) * 0xbb / 0xff, Color.red(after.getPixel(x, 5)), 1);
        assertEquals(before.getPixel(x, 15), after.getPixel(x, 15));
        assertTrue(activity.findViewById(R.id.track_title).isFocused());
    }
}
