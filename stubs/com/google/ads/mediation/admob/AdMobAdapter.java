/*
 * Stand-in for the Google Mobile Ads SDK (not available here): the AdMob mediation adapter class,
 * used only as the key of the network extras bundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
}
