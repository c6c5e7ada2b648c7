/*
 * Static helpers for reading a context's theme: resolving an attribute to a resource id, wrapping
 * a context in another theme, and looking up the primary and secondary text colours with a
 * fallback.
 */
package com.selberia.radioIndramayu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource that attr names in the context's theme, or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With the third argument true, resolveAttribute follows references to the final resource;
        // a failed lookup gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        // Opaque black is used when the theme sets no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    public static int getSecondaryColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        // The typed array is recycled only after the colour has been read from it.
        array.recycle();
        return color;
    }
}
