package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, taken from the theme of the toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of a theme attribute; a colour state list gives its default colour.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback at half opacity when the theme has none.
     */
    public static int getDimmedColor(Context themed, int fallback) {
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, new TypedValue(), true)) {
            return resolveColor(themed, android.R.attr.textColorSecondary);
        }
        return (fallback & 0x00ffffff) | 0x80000000;
    }
}
