/*
 * Holds pause-wait state shared by every interstitial subclass in static fields: a local broadcast
 * manager, a waiting flag and the item from the PAUSED reply. startListeningForPause registers the
 * receiver at most once until stopListeningForPause unregisters it. Neither method touches the
 * manager while broadcastManager is null.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial helpers. While an interstitial shows, the audio service is asked to
 * pause; its PAUSED reply carries the paused item, which is resumed when the ad closes.
 */
public abstract class InterstitialHelperBase
{
    static LocalBroadcastManager broadcastManager;
    static Context interstitialContext;
    static boolean audioServiceExists;
    static boolean waitingForPause;
    static AudioItem pausedAudioItem;

    private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A reply without this extra leaves pausedAudioItem null.
            pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            // Cleared after the paused item is stored.
            waitingForPause = false;
        }
    };
    /**
     * True while pauseReceiver is registered, so a second start does not register it twice.
     */
    private static boolean listening;

    static void startListeningForPause()
    {
        if (broadcastManager != null && !listening)
        {
            broadcastManager.registerReceiver(pauseReceiver, new IntentFilter(AudioService.BROADCAST_PAUSED));
            listening = true;
        }
    }

    static void stopListeningForPause()
    {
        if (broadcastManager != null && listening)
        {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
        // Reset even when broadcastManager is null, so a later start can register again.
        listening = false;
    }

    protected abstract boolean isAvailable();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isInterstitialLoaded();

    protected abstract void destroyInterstitial();

    protected void resetInterstitial()
    {
    }

    protected void onInterstitialClosed()
    {
    }

    protected void onInterstitialFailed()
    {
    }
}
