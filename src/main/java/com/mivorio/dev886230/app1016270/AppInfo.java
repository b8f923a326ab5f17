package com.mivorio.dev886230.app1016270;

import android.content.Context;

/**
 * The app's name, used in the share text when no track text is available.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource id of the app's label, or 0 when the label is not a resource.
     */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
