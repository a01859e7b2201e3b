package com.google.ads.mediation.customevent;

/**
 * Stand-in for the AdMob SDK's interstitial custom event listener, which no registry here serves.
 */
public interface CustomEventInterstitialListener extends CustomEventListener {
    void onReceivedAd();
}
