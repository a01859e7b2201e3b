package com.startapp.android.publish;

/**
 * Stand-in for StartApp's ads SDK, which no registry here serves: how a load ends.
 */
public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
