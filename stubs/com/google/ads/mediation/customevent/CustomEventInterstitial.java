package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

/**
 * Stand-in for the AdMob SDK's interstitial custom event, which no registry here serves: the
 * mediation layer requests the ad and, once it was received, asks for it to be shown.
 */
public interface CustomEventInterstitial extends CustomEvent {
    void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity,
            String label, String serverParameter, MediationAdRequest mediationAdRequest,
            Object customEventExtra);

    void showInterstitial();
}
