package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

/**
 * Stand-in for the AdMob SDK's banner custom event, which no registry here serves.
 */
public interface CustomEventBanner extends CustomEvent {
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra);
}
