package com.selberia.radioIndramayu;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The string "NAME_activity_title" for entry index of activity_000_classes, or the app's name
     * for an index that names no entry.
     */
    public static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        int id = index >= 0 && index < classNames.length
                ? res.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName()) : 0;
        return context.getString(id != 0 ? id : R.string.app_name);
    }
}
