/*
 * Interstitial helper with no backing ad: it is never available, initializing or showing fails
 * with false, it never reports a loaded ad, its type is AdType.NONE, and destroyInterstitial does
 * nothing at all.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Activity;

public final class NullInterstitialHelperC extends InterstitialHelperBase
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
