package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme, for the screens that tint their controls like the toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (a style, for toolbar_theme) a theme attribute points at; 0 if it is not set. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** Icons take the text colour at full opacity. */
    public static int getIconColor(int textColor) {
        return textColor | 0xFF000000;
    }
}
