package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Native slot that stays empty. Every call returns false and the ad type is AdType.NONE.
 */
public final class NoOpNativeAdapter extends BannerHelperBase {

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean setUpBanner(final Activity activity, final View banner) {
        return false;
    }

    @Override
    public final boolean addBanner(final Activity activity, final ViewGroup parent, final int currentItemCount) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
}
