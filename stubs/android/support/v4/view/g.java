package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the short name under which the app's code shows and hides the progress of a menu
 * item, a name that no served package holds. Progress is an indeterminate spinner as the item's
 * action view.
 */
public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(com.cyrevik.bukhatir.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
