package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowApplication application = shadowOf(activity.getApplication());

    @After
    public void tearDown()
    {
        InterstitialAd.setFillForTests(false);
        InterstitialAd.closeForTests();
    }

    @Test
    public void unfilledInterstitialIsNeverShown()
    {
        InterstitialHelperBase helper = AdLoader.getInterstitialHelper(activity);
        assertTrue(helper.initializeInterstitial(activity));
        assertFalse(helper.isInterstitialLoaded());
        assertFalse(helper.showInterstitial(activity));
        assertNull(InterstitialAd.getShowingForTests());
        assertNull(application.getNextStartedService());
    }

    @Test
    public void filledInterstitialPausesAudioWhileShownAndResumesItAfter()
    {
        InterstitialAd.setFillForTests(true);
        InterstitialHelperBase helper = AdLoader.getInterstitialHelper(activity);
        helper.initializeInterstitial(activity);
        assertTrue(helper.isInterstitialLoaded());

        assertTrue(helper.showInterstitial(activity));
        assertNotNull(InterstitialAd.getShowingForTests());
        Intent pause = application.getNextStartedService();
        assertEquals("com.mivorio.dev886230.app1016270.audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());

        // The service answers that it paused this item; closing the ad resumes it.
        AudioItem item = AudioItem.empty();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            new Intent("com.mivorio.dev886230.app1016270.broadcast.PAUSED")
                .putExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialAd.closeForTests();
        Intent resume = application.getNextStartedService();
        assertEquals("com.mivorio.dev886230.app1016270.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertNotNull(resume.getParcelableExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_ITEM"));
        assertFalse(helper.isInterstitialLoaded());
    }

    @Test
    public void contentAdContainerIsHiddenWithoutABannerNetwork()
    {
        LinearLayout container = new LinearLayout(activity);
        AdLoader.loadContentAd(activity, container);
        assertEquals(View.GONE, container.getVisibility());
    }
}
