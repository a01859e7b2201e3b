/*
 * Custom interstitial event for the ads mediation library. A request parses the server parameter,
 * then reports an ad as received with the chance set by probability, or else reports failure.
 * showInterstitial later opens the app's own fallback screen.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Random;

public class FallbackInterstitial implements CustomEventInterstitial {
	
	private Activity activity = null;
	private boolean active = false;
	/**
	 * Probability is per thousand. This field and active keep their values from an earlier request
	 * on the same instance when the server string omits them.
	 */
	private int probability = 0;
	private int randomInt = -1;
	private static final String TAG = "MFP.FallbackInterst";

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest,
			Object customEventExtras) {
		
		if(activity == null) {
			listener.onFailedToReceiveAd();
			return;
		}
		
		
		this.activity = activity;

		if(AppState.isAdFree(activity)) {
			listener.onFailedToReceiveAd();
			return;	
		}

		if(serverParameter != null) {
			try {
				// Expects pairs like active=true;probability=250. A pair without exactly one '='
				// is skipped, and a non-numeric probability fails the request.
				String[] elements = serverParameter.split(";");
				if(elements != null) {
					for(String element : elements) {
						if(element != null) {
							String[] keyValue = element.split("=");
							if(keyValue != null && keyValue.length == 2 && keyValue[0] != null && keyValue[1] != null) {
								if(keyValue[0].trim().equals("probability")) {
									probability = Integer.parseInt(keyValue[1].trim());
								}
								else if(keyValue[0].trim().equals("active")) {
									active = Boolean.parseBoolean(keyValue[1].trim());
								}
							}
						}
					}
				}
			}
			catch(Exception e) {
				listener.onFailedToReceiveAd();
				return;
			}
		}

		
		if(!active) {
			listener.onFailedToReceiveAd();
			return;
		}
		// Draws a number from 0 to 999, so probability 250 succeeds on draws 0 to 249, about one
		// request in four.
		randomInt = new Random(System.currentTimeMillis()).nextInt(1000);
		if(randomInt < probability) {
			listener.onReceivedAd(); // onReceivedAd
		}
		else {
			listener.onFailedToReceiveAd(); // onFailedToReceiveAd
		}

	}

	@Override
	public void showInterstitial() {
		try {
			AppState.showInterstitialFallback(activity);
		}
		catch (Exception e) {
		}
	}

	@Override
	public void destroy() {
		
	}

}
