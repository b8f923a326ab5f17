/*
 * Stand-in for the Google Mobile Ads SDK (not available here): the ad event callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed()
    {
    }

    public void onAdFailedToLoad(final int errorCode)
    {
    }

    public void onAdLoaded()
    {
    }

    public void onAdOpened()
    {
    }
}
