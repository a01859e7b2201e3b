/*
 * Custom mediation banner that decides on each request whether to show a built-in two-image
 * banner. requestBannerAd parses semicolon-separated key=value settings from serverParameter. It
 * reports failure when the activity is null or the app is ad-free. It also fails when the banner
 * is inactive, a random draw from 0 to 999 is not below probability, or AppState.adRequestCount is
 * below initialSkip. Otherwise it shows the banner only once AppState.requestsSinceLastAd has
 * reached skip, and then resets that counter. This class reads both static counters but never
 * increments them.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Random;

public class TurtleTrailsBanner implements CustomEventBanner {
	private static final String TAG = "MFP.TurtleTrailsBanner";
	/**
	 * Defaults to false, so every request fails unless the settings contain active=true.
	 */
	private boolean active = false;
	/**
	 * Chance out of 1000; the default of 0 never passes the random check.
	 */
	private int probability = 0;
	private int skip = 1000;
	private int initialSkip = 1000;
	/**
	 * Parsed values persist on the instance across requests, since parsing only overwrites keys
	 * that are present.
	 */
	private int randomInt = -1;
	private CustomEventBannerListener customEventBannerListener;
	
	/**
	 * Scales by densityDpi over the 160-dpi baseline; 50dp at 320 dpi gives 100 pixels.
	 */
	public static float calculateDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Returns null when the flipper view is missing, and that null is then passed to onReceivedAd.
	 */
	private View createImageView(final Activity a, AdSize adSize) {
		LayoutInflater li = (LayoutInflater) a
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		ViewGroup layoutView = (ViewGroup) li.inflate(R.layout.turtleadview,
				null);
		layoutView.setMinimumWidth(adSize.getWidthInPixels(a));
		layoutView.setMinimumHeight(adSize.getHeightInPixels(a));

		int boundedHeight = (int) TurtleTrailsBanner
				.calculateDpToPixel(50, a);
		MyViewFlipper flipper = layoutView
				.findViewById(R.id.turtleadviewflipper);
		if (flipper == null) {
			return null;
		}
		// The flipper takes at least 50dp of height
		flipper.setBoundedHeight(adSize.getHeightInPixels(a) > boundedHeight ? adSize
				.getHeightInPixels(a) : boundedHeight);
		flipper.setBoundedWidth(adSize.getWidthInPixels(a));

		flipper.setInAnimation(AnimationUtils.loadAnimation(a,
				R.anim.fadein));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(a,
				R.anim.fadeout));

		// Opens a fixed web link on finger-up and reports a click. Exceptions are swallowed, such
		// as when no app can handle the link. Returning true consumes every touch event.
		flipper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_UP) {

						Uri uri = Uri
								.parse("https://play.google.com/store/apps/details?id=com.scynolion.turtletrails&referrer=utm_source%3Dmfp_banner");

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						a.startActivity(intent);
						if(customEventBannerListener != null) {
							customEventBannerListener.onClick();
						}
					}
				} catch (Exception e) {
				}
				return true;
			}
		});

		// Clears any earlier content so that exactly two images alternate, with fade animations.
		flipper.stopFlipping();
		flipper.removeAllViews();
		ImageView i = new ImageView(a);
		i.setImageResource(R.drawable.turtleadview);
		i.setMaxWidth(adSize.getWidthInPixels(a));
		i.setMaxHeight(adSize.getHeightInPixels(a));
		flipper.addView(i);
		i = new ImageView(a);
		i.setImageResource(R.drawable.turtleadview_troverhack);
		i.setMaxWidth(adSize.getWidthInPixels(a));
		i.setMaxHeight(adSize.getHeightInPixels(a));
		flipper.addView(i);
		flipper.startFlipping();

		return layoutView;
	}

	@Override
	public void destroy() {
	}

	@Override
	/**
	 * serverParameter values: 
	 * probability: 1000 = 100% probability
	 * active: true/false
	 * skip: 1000 = gives an ad out of 1000 calls
	 * initialSkip: 1000 = the first 1000 calls will not display the ad
	 * fallbackProbability: accepted but ignored
	 * 
	 * Example: probability=9;active=true;skip=9;initialSkip=30;fallbackProbability=9
	 */
	public void requestBannerAd(CustomEventBannerListener listener,
			Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest request, Object customEventExtra) {

		// Stored before any failure report, because the touch handler also uses it for onClick.
		customEventBannerListener = listener;
		
		if(activity == null) {
			customEventBannerListener.onFailedToReceiveAd();
			return;
		}
		
		if (AppState.isAdFree(activity)) {
			customEventBannerListener.onFailedToReceiveAd();
			return;
		}

		// A malformed number aborts parsing and reports a failed request, leaving fields already
		// parsed in this call set.
		try {
			if (serverParameter != null) {
				String parameters[] = serverParameter.split(";");
				if (parameters != null) {
					String kvPair[] = null;
					for (String parameter : parameters) {
						if (parameter == null)
							continue;

						// Only pairs with exactly two parts count: "key=" splits to one part and
						// "a=b=c" to three, so both are skipped. Unknown keys are ignored.
						kvPair = parameter.split("=");
						
						if (kvPair != null && kvPair.length == 2 && kvPair[0] != null && kvPair[1] != null) {
							if (kvPair[0].trim().equals("probability")) {
								probability = Integer.parseInt(kvPair[1].trim());
							} else if (kvPair[0].trim().equals("active")) {
								// Any value other than a case-insensitive "true" turns the banner
								// off.
								active = Boolean.parseBoolean(kvPair[1]
										.trim());
							} else if (kvPair[0].trim().equals("skip")) {
								skip = Integer.parseInt(kvPair[1].trim());
							} else if (kvPair[0].trim().equals("initialSkip")) {
								initialSkip = Integer.parseInt(kvPair[1].trim());
							} else if (kvPair[0].trim().equals("fallbackProbability")) {
								// accepted but not used
							}
						}
					}
				}
			}
		} catch(Exception e2) {
			customEventBannerListener.onFailedToReceiveAd();
			return;
		}

		if (!active) {
			customEventBannerListener.onFailedToReceiveAd();
			return;
		}

		// With probability=9, only draws 0 to 8 pass, about 0.9%; a value of 1000 or more always
		// passes.
		randomInt = new Random(System.currentTimeMillis()).nextInt(1000);

		if(randomInt >= probability) {
			customEventBannerListener.onFailedToReceiveAd();
			return;
		}

		// With initialSkip=30, requests at counts 0 to 29 fail.
		if(AppState.adRequestCount < initialSkip) {
			customEventBannerListener.onFailedToReceiveAd();
			return;
		} else if(AppState.adRequestCount == initialSkip) {
			// Presetting the counter to skip makes the first eligible request show the banner.
			// This happens only if the random draw passed on that exact request.
			AppState.requestsSinceLastAd = skip;
		}
		
		// With skip=9, after a shown banner the counter is 0 and must climb back to 9 first.
		if(AppState.requestsSinceLastAd >= skip) {
			AppState.requestsSinceLastAd = 0;
			customEventBannerListener.onReceivedAd(createImageView(activity, adSize));
		}
		else {
			customEventBannerListener.onFailedToReceiveAd();	
		}
		
	}
}
