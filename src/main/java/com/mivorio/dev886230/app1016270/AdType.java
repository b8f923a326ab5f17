package com.mivorio.dev886230.app1016270;

/**
 * Ad networks an ad helper can serve. NONE (0) is the helpers that never show an ad.
 */
public final class AdType
{
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType()
    {
    }
}
