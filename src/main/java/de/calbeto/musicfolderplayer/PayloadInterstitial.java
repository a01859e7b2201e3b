/*
 * Custom interstitial event that uses the mediation server parameter only to deliver interstitial
 * settings. Each known key updates a static field in AppState and is saved to the default shared
 * preferences. Every request ends by reporting that no ad was received, and showing or destroying
 * does nothing.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class PayloadInterstitial implements CustomEventInterstitial {

	

	final private static String TAG = "MFP.PayloadInterstitial";
	
	private static Handler activityHandler = null;
	
	public static void setHandler(Handler handler) {
		PayloadInterstitial.activityHandler = handler;
	}
	
	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest,
			Object customEventExtras) {
		
		if(activity == null) {
			listener.onFailedToReceiveAd();
			return;
		}

		// Keys read are minIntDelay and minIntInterval, given in seconds and stored as
		// milliseconds, plus the booleans active and onlyPaused; unknown keys are skipped.
		if(serverParameter != null) {
			try {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
				String[] elements = serverParameter.split(";");
				if(elements != null) {
					for(String element : elements) {
						if(element != null) {
							String[] keyValue = element.split("=");
							if(keyValue != null && keyValue.length == 2 && keyValue[0] != null && keyValue[1] != null) {
								if(keyValue[0].trim().equals("minIntDelay")) {
									// The value is not trimmed, so '45' gives 45000 ms but ' 45'
									// throws. The catch then fails the request, while keys handled
									// earlier stay saved.
									AppState.minTimeForFirstInterstitial = Integer.parseInt(keyValue[1])*1000L;
									editor.putLong("minTimeForFirstInterstitial", AppState.minTimeForFirstInterstitial);
									editor.apply();
								}
								else if(keyValue[0].trim().equals("minIntInterval")) {
									AppState.minTimeBetweenInterstitials = Integer.parseInt(keyValue[1])*1000L;
									// An interval of exactly 30 seconds is replaced by ten
									// minutes, so minIntInterval=30 stores 600000.
									if(AppState.minTimeBetweenInterstitials == 30000)
										AppState.minTimeBetweenInterstitials = 10*60000;
									editor.putLong("minTimeBetweenInterstitials", AppState.minTimeBetweenInterstitials);
									editor.apply();
								}
								else if(keyValue[0].trim().equals("active")) {
									AppState.interstitialsActive = Boolean.parseBoolean(keyValue[1].trim());
									editor.putBoolean("interstitialsActive", AppState.interstitialsActive);
									editor.apply();
								}
								else if(keyValue[0].trim().equals("onlyPaused")) {
									AppState.onlyPausedInterstitials = Boolean.parseBoolean(keyValue[1].trim());
									editor.putBoolean("onlyPaused", AppState.onlyPausedInterstitials);
									editor.apply();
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
			catch(Throwable e) {
				// Throwables that are not Exceptions are reported to the listener before being
				// rethrown to the caller.
				listener.onFailedToReceiveAd();
				throw e;
			}
		}

		listener.onFailedToReceiveAd();
		
	}

	@Override
	public void showInterstitial() {
		

	    
	}

	@Override
	public void destroy() {
		
		
	}

	
}
