/*
 * Wraps one AdMob interstitial ad unit for the shared interstitial logic in
 * InterstitialHelperBase. loadInterstitial builds a request with test devices, and adds a
 * non-personalized extras bundle when there is no personalized-ads consent. It then starts loading
 * and installs a listener. show displays the ad only once it has loaded, first asking AudioService
 * to pause playback. The listener clears interstitialAd when the ad closes or fails, so isReady
 * turns false and the next load creates a fresh ad. On close it also resumes the paused audio item
 * through static state shared with the base class, and whether the network is enabled comes from
 * AdConfig's enabledNetworks map under getProviderName.
 */
package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase
{
  /**
   * Ad unit this helper loads; the listener also compares it with a fixed literal to decide
   * whether analytics events are logged.
   */
  String adUnitId;

  /**
   * Current ad: null before the first load and after the ad closes or fails to load, which is how
   * isReady and loadInterstitial tell an empty slot from one in use.
   */
  InterstitialAd interstitialAd;

  public AdMobInterstitial (String adUnitId)
  {
    this.adUnitId = adUnitId;
  }

  /**
   * Adds each string as a test device and returns the same builder. A null builder or an empty
   * list returns the input unchanged; a null list would throw, since isEmpty is called on it.
   */
  private static AdRequest.Builder addTestDevices (AdRequest.Builder builder, List<String> strings)
  {
    if (builder == null || strings.isEmpty ())
    {
      return builder;
    }
    for (int i = 0; i < strings.size (); i++)
    {
      String s = strings.get (i);
      builder.addTestDevice (s);
    }
    return builder;
  }

  @Override
  public final String getProviderName ()
  {
    return "admob";
  }

  @Override
  protected final boolean loadInterstitial (Activity activity)
  {
    // A null activity or a disabled network still reports success, so callers get true without any
    // request being made.
    if (activity == null || !this.isEnabled ())
    {
      return true;
    }

    // A request is built only when there is no ad or the current one is not mid-load, so a loaded
    // but unshown ad is replaced while a loading one is left alone.
    if (this.interstitialAd == null || !this.interstitialAd.isLoading ())
    {
      AdRequest.Builder builder = new AdRequest.Builder ().addTestDevice ("B3EEABB8EE11C2BE770B684D95219ECB");

      builder = addTestDevices (builder, Arrays.asList ("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));

      if (!"E08D260A5AC8E5052124017B706EE9E7".isEmpty ())
      {
        final List<String> empty = new ArrayList<String>();
        // The comma-separated list is split with optional whitespace around each comma, and each
        // piece becomes its own test device.
        builder = addTestDevices (builder, (!"E08D260A5AC8E5052124017B706EE9E7".isEmpty () ? Arrays.asList ("E08D260A5AC8E5052124017B706EE9E7".split ("\\s*,\\s*")) : empty));
      }

      // Request non-personalized ads when personalized ads are not allowed
      if (! AdHelper.hasPersonalizedAdsConsent ())
      {
        final Bundle localBundle = new Bundle();
        localBundle.putString ("npa", "1");
        builder.addNetworkExtrasBundle (AdMobAdapter.class, localBundle);
      }

      final AdRequest adRequest = builder.build ();
      this.interstitialAd = new InterstitialAd (activity.getApplicationContext ());
      this.interstitialAd.setAdUnitId (this.adUnitId);
      this.interstitialAd.setAdListener (new AdListener ()
      {
        @Override
        public final void onAdClosed ()
        {
          // Dropping the reference makes isReady false and lets the next loadInterstitial create a
          // new ad.
          AdMobInterstitial.this.interstitialAd = null;
          Context context = InterstitialHelperBase.audioContext;
          // Audio cleanup runs only when show recorded an activity and AudioService was found; in
          // the other case show has already reset this state.
          if (context != null && InterstitialHelperBase.audioServiceExists)
          {
            InterstitialHelperBase.unregisterAudioReceiver ();
            // Resume the audio that was paused for the interstitial
            if (InterstitialHelperBase.pausedAudioItem != null)
            {
              Intent intent = new Intent ("com.mivorio.dev625086.app601991.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
              intent.putExtra ("com.mivorio.dev625086.app601991.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
              context.startService (intent);
              InterstitialHelperBase.pausedAudioItem = null;
            }
            else
            {
              // No item was paused, so the pending pause request is cancelled instead of resuming
              // anything.
              InterstitialHelperBase.pauseRequested = false;
            }
          }
          // Cleared in every case so the next show starts without a stale audio context.
          InterstitialHelperBase.audioContext = null;
          AdMobInterstitial.this.onInterstitialClosed ();
        }

        @Override
        public final void onAdFailedToLoad (int i)
        {
          // Analytics events are skipped when the unit id equals this literal; any other unit logs
          // Failed, Received and Shown.
          if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals (AdMobInterstitial.this.adUnitId))
          {
            AnalyticsHelper.logEvent ("AdMob Interstitial", "Failed", null);
          }
          AdMobInterstitial.this.interstitialAd = null;
          AdMobInterstitial.this.onInterstitialFailed ();
        }

        @Override
        public final void onAdLoaded ()
        {
          if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals (AdMobInterstitial.this.adUnitId))
          {
            AnalyticsHelper.logEvent ("AdMob Interstitial", "Received", null);
          }
        }

        @Override
        public final void onAdOpened ()
        {
          if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals (AdMobInterstitial.this.adUnitId))
          {
            AnalyticsHelper.logEvent ("AdMob Interstitial", "Shown", null);
          }
        }
      });
      this.interstitialAd.loadAd (adRequest);
    }
    return true;
  }

  @Override
  protected final boolean isEnabled ()
  {
    // A network missing from the map counts as enabled; only an explicit false disables it.
    Boolean o = AdConfig.getInstance ().enabledNetworks.get (this.getProviderName ());
    return (o == null || o);
  }

  @Override
  protected final boolean show (Activity activity)
  {
    boolean res = isEnabled ();
    if (res)
    {
      new StringBuilder ("showInterstitial - AdMob unitID")
              .append (this.adUnitId);
    }
    else {
      return res;
    }

    // Did AdMob load?
    if (this.interstitialAd != null && this.interstitialAd.isLoaded ())
    {
      // These static fields, shared with the base class, record this activity so onAdClosed can
      // later unregister the receiver and resume audio.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (activity);
      audioContext = activity;
      InterstitialHelperBase.registerAudioReceiver ();

      pauseRequested = true;
      // startService returns null when no matching service is found, which is taken to mean there
      // is no audio service.
      audioServiceExists = activity.startService (new Intent ("com.mivorio.dev625086.app601991.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
      new StringBuilder ("Audio service exists: ").append (audioServiceExists);

      // Without a service, the receiver, context and pause flag are rolled back, but the ad is
      // still shown.
      if (!audioServiceExists)
      {
        Log.e ("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
        audioContext = null;
        InterstitialHelperBase.pauseRequested = false;
        InterstitialHelperBase.unregisterAudioReceiver ();
      }

      this.interstitialAd.show ();
    }
    else
    {
      // The network is enabled but nothing has loaded, so false tells the caller that no ad was
      // displayed.
      res = false;
    }

    return res;
  }

  @Override
  protected final int getPriority ()
  {
    return AdPriority.ADMOB;
  }

  @Override
  protected final boolean isReady ()
  {
    return (this.interstitialAd != null && this.interstitialAd.isLoaded ());
  }

  @Override
  protected final void destroy ()
  {
    // Only the reference is released; no AdMob call is made on the old ad object.
    if (this.interstitialAd != null)
    {
      this.interstitialAd = null;
    }
  }
}
