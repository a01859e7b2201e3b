package com.google.ads.mediation.customevent;

import android.view.View;

/**
 * Stand-in for the AdMob SDK's banner custom event listener, which no registry here serves: a
 * received banner hands over the view to show.
 */
public interface CustomEventBannerListener extends CustomEventListener {
    void onReceivedAd(View view);

    void onClick();
}
