/*
 * Stand-in for the Google Mobile Ads SDK (not available here): an ad request. With no ad network
 * behind it, its test devices and network extras go nowhere.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest
{
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder
    {
        public Builder addTestDevice(final String deviceId)
        {
            return this;
        }

        public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final Bundle extras)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
