// Stand-in: the ad service, which loads no ads (see README, "Stand-ins").
package com.selberia.radioIndramayu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ads; the ad layout stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
