/*
 * A TextView that always reports itself focused and passes only focus-gain events to TextView, so
 * behaviour TextView ties to focus, such as a marquee, keeps running as if the view never lost
 * focus.
 */
package com.selberia.radioIndramayu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus-loss events are dropped so TextView never processes losing focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is likewise withheld from TextView.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
