package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers. addBanner returns false when no banner was added to the parent.
 */
public abstract class BannerHelperBase
{
    protected abstract boolean isAvailable();

    protected abstract boolean setUpBanner(Activity activity, View banner);

    public abstract boolean addBanner(Activity activity, ViewGroup parent, int currentItemCount);

    protected abstract int getAdType();
}
