package com.cyrevik.bukhatir;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: it fetches no ads. It puts a plain "Ads" label where the content
 * ads go, so that the screen's ad area shows.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAds(Activity activity, LinearLayout layout) {
        if (layout != null && layout.getChildCount() == 0) {
            TextView label = new TextView(activity);
            label.setText(R.string.ads);
            layout.addView(label);
        }
    }

    /**
     * The service would fetch new ads on the next load; the stand-in has none to forget.
     */
    static void reset() {
    }
}
