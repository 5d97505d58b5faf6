// Stand-in for the AdMob mediation adapter of Google Mobile Ads: only its class literal is used,
// as the key of the network extras of an ad request. No ad service is contacted.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
