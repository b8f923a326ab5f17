package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Entry point of the screens to ads: the content ad in a screen's ad container and the
 * interstitial helper. There is no banner network, so the container is hidden.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout container)
    {
        if (container == null)
        {
            return;
        }
        final BannerHelperBase bannerHelper = new NoOpBannerAdapter();
        if (!bannerHelper.addBanner(activity, container, container.getChildCount()))
        {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing is loaded or throttled between screens, so there is nothing to clear. */
    public static void reset()
    {
    }

    /** No consent has been given, so ads are requested non-personalized. */
    public static boolean canUsePersonalizedAds()
    {
        return false;
    }

    static InterstitialHelperBase getInterstitialHelper(final Context context)
    {
        return new AdMobInterstitialHelper(context.getString(R.string.admob_interstitial_unit_id));
    }
}
