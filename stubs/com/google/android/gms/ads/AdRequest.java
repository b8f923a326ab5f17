/*
 * Stand-in for the Google Mobile Ads SDK (not available here): an ad request with its test devices
 * and network extras.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest
{
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final int ERROR_CODE_NO_FILL = 3;

    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(final Builder builder)
    {
        this.testDevices = new ArrayList<>(builder.testDevices);
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static final class Builder
    {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(final String deviceId)
        {
            this.testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final Bundle extras)
        {
            this.networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(this);
        }
    }
}
