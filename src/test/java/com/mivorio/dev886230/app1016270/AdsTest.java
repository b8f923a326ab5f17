/*
 * Checks under Robolectric that the ad helpers stay quiet when no ad is available. An interstitial
 * that never loaded is not shown and starts no service, and a content-ad container with no banner
 * network is hidden.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * JUnit makes a new instance for each test method, so each test gets its own fully set-up
     * Activity to host the ad calls.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Records the services started through the application, which the first test expects to stay
     * empty.
     */
    private final ShadowApplication application = shadowOf(activity.getApplication());

    @Test
    public void unfilledInterstitialIsNeverShown()
    {
        InterstitialHelperBase helper = AdLoader.getInterstitialHelper(activity);
        // Initializing must succeed even though nothing fills the interstitial. The asserts that
        // follow rely on that state: it is not loaded, so showInterstitial returns false and
        // nothing is displayed or started.
        assertTrue(helper.initializeInterstitial(activity));
        assertFalse(helper.isInterstitialLoaded());
        assertFalse(helper.showInterstitial(activity));
        assertNull(InterstitialAd.getShowingForTests());
        assertNull(application.getNextStartedService());
    }

    @Test
    public void contentAdContainerIsHiddenWithoutABannerNetwork()
    {
        LinearLayout container = new LinearLayout(activity);
        AdLoader.loadContentAd(activity, container);
        assertEquals(View.GONE, container.getVisibility());
    }
}
