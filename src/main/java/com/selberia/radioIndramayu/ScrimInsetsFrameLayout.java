/*
 * A FrameLayout that stores the system window insets handed to fitSystemWindows and paints the
 * insetForeground drawable over the four inset bands on top of its children. Drawing stays off
 * until insets arrive and is turned on only when a drawable was configured. The insets are
 * consumed, so children are laid out without them. The drawable's callback is tied to window
 * attachment so it can invalidate this view while attached.
 */
package com.selberia.radioIndramayu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Reused on every draw to avoid allocating a Rect per frame.
     */
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the drawable with the given default style, then disables drawing until
     * fitSystemWindows supplies insets.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (array == null) {
            return;
        }

        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The parent draws first so the scrim ends up over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the bands pinned to the view's visible edges
            // while content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            
            // Top
            tempRect.set(0, 0, width, insets.top);
            // Top and bottom span the full width; left and right fill only the height between them
            // so corners are not painted twice. Example: width 1080, height 1920, top 63, bottom
            // 126 gives top 0..63, bottom 1794..1920 and sides 63..1794.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a scrim to paint.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true stops the insets from being passed further down the hierarchy.
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering as callback lets an animated or changing drawable invalidate this view;
            // it is cleared on detach so the drawable no longer refers to the detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * The stored callback type declares no methods.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
