/*
 * Shows full-screen Amazon interstitials through the Google mediation custom-event interface.
 * requestInterstitialAd creates an ad bound to the given activity, starts loading it and reports
 * back through the supplied listener. showInterstitial later displays the ad held in the field, so
 * it must follow a successful request. Each request replaces the previously held ad.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.InterstitialAd;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonInterstitial implements CustomEventInterstitial {
    private static final String TAG = "MFP.AmazonInterst";
    private InterstitialAd interstitialAd;

    @Override
    public void requestInterstitialAd(final CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {
        // A null listener skips the request entirely; a null activity is reported as a failure.
        if (listener != null) {
            if (activity == null) {
                listener.onFailedToReceiveAd();
            } else {
                interstitialAd = new InterstitialAd(activity);
                try {
                    interstitialAd.setListener(new AdListener() {
                        @Override
                        public void onAdLoaded(Ad ad, AdProperties adProperties) {
                            // Success is reported only when the loaded ad is the one currently
                            // held and says it is ready. A callback from an earlier, replaced ad
                            // is reported as a failure.
                            if(interstitialAd!=null&&ad==interstitialAd&&interstitialAd.isReady())
                                listener.onReceivedAd();
                            else
                                listener.onFailedToReceiveAd();
                        }

                        @Override
                        public void onAdFailedToLoad(Ad ad, AdError adError) {
                            listener.onFailedToReceiveAd();
                        }

                        @Override
                        public void onAdExpanded(Ad ad) {
                            listener.onPresentScreen();
                        }

                        // A collapse is not forwarded; only a dismiss tells the listener the
                        // screen closed.
                        @Override
                        public void onAdCollapsed(Ad ad) {

                        }

                        @Override
                        public void onAdDismissed(Ad ad) {
                            listener.onDismissScreen();
                        }
                    });
                    // Exceptions from setting the listener or loading are swallowed without
                    // calling the listener.
                    interstitialAd.loadAd();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void showInterstitial() {

        try {
            // Does nothing if no request has created an ad, and any error from showAd is ignored.
            if(interstitialAd!=null)
                interstitialAd.showAd();
        } catch (Exception e) {
        }
    }

    @Override
    public void destroy() {

    }

}
