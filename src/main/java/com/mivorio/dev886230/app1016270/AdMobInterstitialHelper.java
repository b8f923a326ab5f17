/*
 * Loads and shows AdMob interstitial ads for the shared interstitial base class, pausing app audio
 * while an ad is on screen and resuming it afterwards. initializeInterstitial creates a fresh ad,
 * builds its request and starts loading. showInterstitial acts only once that ad reports it is
 * loaded; before showing, it records the activity in the base class's static state and asks
 * AudioService to pause. The listener's onAdClosed reads that same static state to request a
 * resume and then clears it. Closing or a failed load drops the ad, so initializeInterstitial must
 * run again before the next show.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Display interstitial ads from AdMob.
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase
{
    /**
     * Current ad, or null when there is nothing to show; cleared by the listener on close or
     * failure and by destroyInterstitial and resetInterstitial.
     */
    InterstitialAd interstitialAd;
    private String unitId;

    public AdMobInterstitialHelper(final String unitId)
    {
        super();

        this.unitId = unitId;
    }

    /**
     * Adds each id in list order and returns the builder it ends with; a null builder or an empty
     * list comes back unchanged, while a null list fails at isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequestBuilder, final List<String> testDevices)
    {
        /*
         * Add test devices...
         */
        if (adRequestBuilder != null && !testDevices.isEmpty())
        {
            for (int i = 0; i < testDevices.size(); i++)
            {
                final String deviceId = testDevices.get(i);

                adRequestBuilder = adRequestBuilder.addTestDevice(deviceId);
            }
        }
        return adRequestBuilder;
    }

    /**
     * Each call builds a new request: the emulator test device, then the fixed id list, then the
     * non-personalised flag when AdLoader.canUsePersonalizedAds() returns false.
     */
    private static AdRequest buildAdRequest()
    {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        /*
         * Add default AdMob test device...
         */
        adRequestBuilder = adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        /*
         * Add other registered test devices
         */
        adRequestBuilder = addTestDevices(adRequestBuilder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));

        final String testDevicesFromSettings = "";

        if (!testDevicesFromSettings.isEmpty())
        {
            List<String> testDevices = new ArrayList<>();
            if (!(testDevicesFromSettings == null) && !testDevicesFromSettings.isEmpty())
                testDevices = Arrays.asList(testDevicesFromSettings.split("\\s*,\\s*"));

            adRequestBuilder = addTestDevices(adRequestBuilder, testDevices);
        }

        if (!AdLoader.canUsePersonalizedAds())
        {
            Bundle extras = new Bundle();
            // The AdMob adapter reads "npa" set to "1" as a request for non-personalised ads.
            extras.putString("npa", "1");
            adRequestBuilder = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder.build();
    }

    @Override
    protected final boolean isAvailable()
    {
        return true;
    }

    /**
     * Returns false only for a null activity; otherwise it replaces any earlier ad with one bound
     * to the application context and returns true before loading ends, leaving the result to the
     * listener.
     */
    @Override
    protected final boolean initializeInterstitial(final Activity activity)
    {
        if (activity != null)
        {
            this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
            this.interstitialAd.setAdUnitId(this.unitId);

            if (this.interstitialAd != null)
            {
                if (!this.interstitialAd.isLoaded())
                {
                    final AdRequest request = AdMobInterstitialHelper.buildAdRequest();

                    // The listener is set before loadAd so a failure during loading reaches
                    // onAdFailedToLoad.
                    this.interstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public final void onAdClosed()
                        {
                            /**
                             * Discard the used ad.
                             */
                            interstitialAd = null;

                            /*
                             * Resume audio that was paused for the interstitial.
                             */
                            final Context context = InterstitialHelperBase.interstitialContext;
                            // Audio is resumed only when showInterstitial found the audio service,
                            // since otherwise that method already undid the pause state.
                            if (context != null && InterstitialHelperBase.audioServiceExists)
                            {
                                InterstitialHelperBase.stopListeningForPause();
                                // If an item was recorded as paused, it goes back to AudioService
                                // with PLAY_IF_PAUSED and is then cleared, so it cannot be resumed
                                // twice; if nothing was recorded, only waitingForPause is reset.
                                if (InterstitialHelperBase.pausedAudioItem != null)
                                {
                                    final Intent intent = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                    context.startService(intent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                }
                                else
                                {
                                    InterstitialHelperBase.waitingForPause = false;
                                }
                            }
                            // Cleared in every case so the static field does not keep the closed
                            // ad's activity.
                            InterstitialHelperBase.interstitialContext = null;

                            // The base class is told about the close only after the audio state
                            // has been restored.
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(final int errorCode)
                        {
                            /**
                             * Discard the failed ad.
                             */
                            interstitialAd = null;
                            // With the ad now null, isInterstitialLoaded and showInterstitial
                            // return false until initializeInterstitial runs again.
                            onInterstitialFailed();
                        }

                        // Load and open need no handling here; readiness is checked through
                        // isLoaded instead.
                        @Override
                        public final void onAdLoaded()
                        {
                        }

                        @Override
                        public final void onAdOpened()
                        {
                        }
                    });

                    this.interstitialAd.loadAd(request);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    protected final int getAdType()
    {
        return AdType.ADMOB;
    }

    /**
     * Returns false with no side effects unless the ad is loaded. For example, if startService
     * returns null, audioServiceExists becomes false and the context, flag and listener are
     * undone, so onAdClosed skips the resume; the ad is still shown and true is returned.
     */
    @Override
    protected final boolean showInterstitial(final Activity activity)
    {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded())
        {
            // Stored statically so the base class's pause listener can register with this
            // activity's broadcast manager.
            InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);

            InterstitialHelperBase.interstitialContext = activity;
            // Listening starts before the pause request is sent, so a PAUSED broadcast answering
            // it cannot be missed.
            InterstitialHelperBase.startListeningForPause();
            InterstitialHelperBase.waitingForPause = true;

            final Intent intent = new Intent("com.mivorio.dev886230.app1016270.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            final ComponentName svcName = activity.startService(intent);

            InterstitialHelperBase.audioServiceExists = svcName != null;

            if (!InterstitialHelperBase.audioServiceExists)
            {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.interstitialContext = null;
                InterstitialHelperBase.waitingForPause = false;
                InterstitialHelperBase.stopListeningForPause();
            }

            this.interstitialAd.show();

            return true;
        }

        return false;
    }

    /**
     * True only between a successful load and the next close, failure, destroy or reset.
     */
    @Override
    protected final boolean isInterstitialLoaded()
    {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    /**
     * Only drops the reference, so later show calls return false until initializeInterstitial runs
     * again.
     */
    @Override
    protected final void destroyInterstitial()
    {
        if (this.interstitialAd != null)
        {
            this.interstitialAd = null;
        }
    }

    /**
     * Same effect as destroyInterstitial: the reference is dropped and nothing else is released.
     */
    @Override
    protected final void resetInterstitial()
    {
        if (this.interstitialAd != null)
        {
            this.interstitialAd = null;
        }
    }
}
