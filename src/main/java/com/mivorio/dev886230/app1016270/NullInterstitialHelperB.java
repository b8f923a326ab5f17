/*
 * Inert interstitial helper: every check and action returns false, no ad is ever created or
 * loaded, the ad type is AdType.NONE, and destroyInterstitial has nothing to release, so callers
 * simply see no interstitial.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Activity;

public final class NullInterstitialHelperB extends InterstitialHelperBase
{
    @Override
    protected final boolean isAvailable()
    {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(final Activity activity)
    {
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return AdType.NONE;
    }

    @Override
    protected final boolean showInterstitial(final Activity activity)
    {
        return false;
    }

    @Override
    protected final boolean isInterstitialLoaded()
    {
        return false;
    }

    @Override
    protected final void destroyInterstitial()
    {
    }
}
