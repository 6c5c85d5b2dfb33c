package com.cyrevik.bukhatir;

import android.content.Context;
import android.content.res.Resources;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The display name of the activity at index of R.array.activity_000_classes: its string
     * "&lt;class&gt;_activity_title", or else the app's name.
     */
    static String getName(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);

        if (index >= 0 && index < classNames.length) {
            int id = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());

            if (id != 0) {
                return resources.getString(id);
            }
        }

        return context.getString(R.string.app_name);
    }
}
