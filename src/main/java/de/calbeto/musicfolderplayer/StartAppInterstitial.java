/*
 * Connects a mediation custom-event interstitial to a StartApp ad. requestInterstitialAd stores
 * the mediation listener, then creates and loads the ad with this object as load callback.
 * showInterstitial displays the ad with this object as display callback. The callbacks pass load
 * results and screen presentation or dismissal on to the stored listener, so a request must come
 * first.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.model.AdPreferences;

public class StartAppInterstitial implements CustomEventInterstitial, AdDisplayListener, AdEventListener {
	private StartAppAd startAppAd;
	private CustomEventInterstitialListener listener;

	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest,
			Object customEventExtra) {
		this.listener = listener;
		try {
			startAppAd = new StartAppAd(activity);
			AdPreferences adPreferences = new AdPreferences("YOUR_DEVELOPER_ID", "YOUR_APP_ID");
			startAppAd.loadAd(adPreferences, this);
		} catch (Exception e) {
			// report a failed ad request
			listener.onFailedToReceiveAd();
		}
	}

	@Override
	public void showInterstitial() {
		try {
			// Nothing is shown if no ad was created or it is not ready, and exceptions are
			// swallowed, so the mediation layer gets no notice either way.
			if (startAppAd != null && startAppAd.isReady()) {
				startAppAd.showAd(this);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		try {
			// The load callback alone is not treated as success; the ad must also report ready,
			// otherwise a failure is passed on.
			if (startAppAd != null && startAppAd.isReady()) {
				// report a received ad
				listener.onReceivedAd();
			} else {
				listener.onFailedToReceiveAd();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad ad) {
		try {
			listener.onFailedToReceiveAd();
		} catch (Exception e) {
		}
	}

	@Override
	public void adHidden(Ad ad) {
		try {
			// report the ad screen was dismissed
			listener.onDismissScreen();
		} catch (Exception e) {
		}
	}

	@Override
	public void adDisplayed(Ad ad) {
		try {
			// report the ad screen was presented
			listener.onPresentScreen();
		} catch (Exception e) {
		}
	}
}
