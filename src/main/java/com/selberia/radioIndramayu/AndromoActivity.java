package com.selberia.radioIndramayu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout, the toolbar as action bar, and Up when a parent
 * screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the parent class list names a screen other than this one.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String ownName = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(activity.getPackageName() + "." + name))
                    return true;
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public void onDelayedAdLoad() {
    }

    /**
     * Colors picked from the toolbar's image; -1 when none.
     */
    protected void onToolbarSwatchReady(int selectedSwatch, int selectedSwatchRecommended) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The menu is already inflated by the screen; inflateDefault would add nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }
}
