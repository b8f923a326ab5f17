/*
 * Interstitial helper that never loads or shows anything: it reports itself unavailable,
 * initialization and showing return false, nothing counts as loaded, the ad type is AdType.NONE
 * and destroying does nothing.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase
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
