package com.syvivel.adekberjilbabungu;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of activity_000_classes: its
     * "<class>_activity_title" string. An unknown index gives the app's name.
     */
    static String get(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classes.length)) {
            int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
