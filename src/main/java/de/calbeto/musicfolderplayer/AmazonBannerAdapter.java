/*
 * Serves banners for the Google mediation custom-event interface using an Amazon AdLayout. The
 * mediation layer calls requestBannerAd with its listener. The method picks an Amazon size and a
 * pixel height from the screen, builds the view, and relays Amazon's load, expand, collapse and
 * dismiss events back to that listener, handing over the view itself on success. The static
 * activity set through setActivity is shared by all instances and must be non-null before a
 * request, or each request fails at once.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public final class AmazonBannerAdapter implements CustomEventBanner {

	@SuppressWarnings("unused")
	private static final String TAG = "AmazonBannerAdapter";
	/**
	 * Only checked for null; the banner itself is built from the activity passed to each request.
	 */
	private static Activity parentActivity = null;
	private CustomEventBannerListener bannerListener;
	private AdLayout adView;

	public static void setActivity(Activity activity) {
		parentActivity = activity;
	}

	@Override
	public void requestBannerAd(CustomEventBannerListener customEventListener,
			Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest,
			Object customEventExtra) {

		// Without a listener there is nowhere to report a result, so the request is ignored.
		if (customEventListener != null) {
			this.bannerListener = customEventListener;
			if (parentActivity != null) {
				try {
					// Large or bigger screens get 728x90. Otherwise a display wider than 2000
					// pixels gets 1024x50 and anything narrower gets 320x50, e.g. a
					// 1080-pixel-wide phone gets 320x50.
					final com.amazon.device.ads.AdSize adsize = isTablet(activity) ? com.amazon.device.ads.AdSize.SIZE_728x90
							: activity.getWindowManager().getDefaultDisplay()
									.getWidth() > 2000 ? com.amazon.device.ads.AdSize.SIZE_1024x50
									: com.amazon.device.ads.AdSize.SIZE_320x50;
					// The height matches the chosen ad, 90 dp for tablets and 50 dp otherwise,
					// converted to pixels; the width fills the parent.
					final LinearLayout.LayoutParams layoutParams = isTablet(activity) ? new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							calculateDpToPixel(90,
									activity.getApplicationContext()))
							: new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									calculateDpToPixel(50,
											activity.getApplicationContext()));
					adView = new AdLayout(activity, adsize);
					adView.setLayoutParams(layoutParams);

					adView.setListener(new AdListener() {

						@Override
						public void onAdDismissed(Ad ad) {
							bannerListener.onDismissScreen();
						}

						@Override
						public void onAdCollapsed(Ad ad) {
							bannerListener.onDismissScreen();
						}

						@Override
						public void onAdExpanded(Ad ad) {
							bannerListener.onPresentScreen();
						}

						@Override
						public void onAdFailedToLoad(Ad ad, AdError adError) {
							bannerListener.onFailedToReceiveAd();
						}

						@Override
						public void onAdLoaded(Ad ad, AdProperties adProperties) {
							bannerListener.onReceivedAd(adView);
						}
					});
					adView.loadAd();
				} catch (Exception e) {
					bannerListener.onFailedToReceiveAd();
				}
			} else {
				bannerListener.onFailedToReceiveAd();
			}
		}
	}

	public boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout, so large and xlarge screens both count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	
	@Override
	public void destroy() {
		try {
			if(adView!=null)
				adView.destroy();
		} catch (Exception e) {
		}
	}
	
	public static int calculateDpToPixel(float valueInDp, Context context) {

		try {
			// Divides densityDpi by the 160 dpi baseline, e.g. 480 dpi gives 3.0, so 90 dp becomes
			// 270 px.
			final float scale = (float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			return (int) (valueInDp * scale);
		} catch (Exception e) {
			// If the display metrics can't be read, the dp value is used unchanged as pixels.
			return (int) valueInDp;
		}
	}
}
