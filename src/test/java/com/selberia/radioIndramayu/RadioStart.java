/*
 * Runs the app in its host as a walkthrough: it launches the screen, clicks the first row, pumps
 * pending work, and prints each visible row's title with a marker on the activated one, the
 * now-playing title and whether play and pause are visible, both before and after the click. It
 * asserts nothing, so its printed output is its only result.
 */
package com.selberia.radioIndramayu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): launches the launcher activity, taps the first station,
 * and prints what the screen shows. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStart {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Radio168512 activity = host.launch();
        print(activity, "Opened");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null when position 0 has no laid-out holder, so
        // this relies on the list being shown right after launch.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Pumping lets the work the click posted run before the second print.
        host.pump();
        print(activity, "Tapped the first station");
    }

    static void print(Radio168512 activity, String heading) {
        System.out.println("== " + heading);
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // An activated row is the one the screen marks as the current station.
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + (row.isActivated() ? "  (current)" : ""));
        }
        System.out.println("now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("play button " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", pause button " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
