package com.google.ads.mediation.customevent;

/**
 * Stand-in for the AdMob SDK's custom event listener, which no registry here serves: what a custom
 * event reports back to the mediation layer.
 */
public interface CustomEventListener {
    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();
}
