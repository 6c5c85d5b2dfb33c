package com.cyrevik.bukhatir;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: an AppCompatActivity that lays out the screen's content, sets up its
 * toolbar (the theme's action bar) and reports the toolbar's colours once the content is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether an activity has a screen to go up to.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            onToolbarSwatchReady(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(this, R.attr.colorAccent)
            );
        }
    }

    /**
     * Called with the toolbar's colour and accent once the screen's views are up.
     */
    protected void onToolbarSwatchReady(int col, int accent) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes a screen's options menu; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the screen's ads again; screens that show ads override it. The base schedules no
     * reload.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
