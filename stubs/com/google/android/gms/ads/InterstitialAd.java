/*
 * Stand-in for the Google Mobile Ads SDK (not available here): a full-screen ad. There is no ad
 * network, so a load never fills (onAdFailedToLoad with error code 3, no fill) unless a test's own
 * call to setFillForTests(true) says it should; then show() opens the ad and closeForTests()
 * closes it, as a user would.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd
{
    private static boolean fill;
    private static InterstitialAd showing;

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(final Context context)
    {
    }

    /** For tests only: whether later loads are filled. */
    public static void setFillForTests(final boolean fillAds)
    {
        fill = fillAds;
    }

    /** For tests only: the ad on screen, or null. */
    public static InterstitialAd getShowingForTests()
    {
        return showing;
    }

    /** For tests only: the user closes the ad on screen. */
    public static void closeForTests()
    {
        final InterstitialAd ad = showing;
        showing = null;
        if (ad != null && ad.adListener != null)
        {
            ad.adListener.onAdClosed();
        }
    }

    public void setAdUnitId(final String adUnitId)
    {
    }

    public void setAdListener(final AdListener adListener)
    {
        this.adListener = adListener;
    }

    public boolean isLoaded()
    {
        return this.loaded;
    }

    public void loadAd(final AdRequest request)
    {
        this.loaded = fill;
        if (this.adListener != null)
        {
            if (this.loaded)
            {
                this.adListener.onAdLoaded();
            }
            else
            {
                this.adListener.onAdFailedToLoad(3);
            }
        }
    }

    public void show()
    {
        if (this.loaded && showing == null)
        {
            this.loaded = false;
            showing = this;
            if (this.adListener != null)
            {
                this.adListener.onAdOpened();
            }
        }
    }
}
