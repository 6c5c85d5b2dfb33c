package com.cyrevik.bukhatir;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource that the theme's attribute points at, or 0 when the theme has none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getAccentColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorAccent, 0);
    }

    /**
     * The colour of icons that are off: the theme's colorControlNormal, or accent when it has none.
     */
    static int getIconColor(Resources.Theme theme, int accent) {
        return getColor(theme, R.attr.colorControlNormal, accent);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});

        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
