package com.amazon.device.ads;

/**
 * Stand-in for Amazon's mobile ads SDK, which no registry here serves: what an ad reports.
 */
public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
