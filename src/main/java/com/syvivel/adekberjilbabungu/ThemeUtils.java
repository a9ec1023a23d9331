package com.syvivel.adekberjilbabungu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour that a theme attribute gives, or 0 when it gives none.
     */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource that a theme attribute points at, or 0 when it is not set.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && (value.type == TypedValue.TYPE_REFERENCE)) {
            return value.data;
        }
        return 0;
    }

    static int getPrimaryColor(Context context) {
        return getColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallbackColor when the theme has none.
     */
    static int getSecondaryColor(Context context, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.hasValue(0) ? a.getColor(0, fallbackColor) : fallbackColor;
        } finally {
            a.recycle();
        }
    }

    static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
