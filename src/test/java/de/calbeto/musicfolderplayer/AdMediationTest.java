/*
 * Exercises the ad adapters the way the mediation layer does: each test builds an adapter, calls
 * its request method with the shared Listener, and checks the order of reports collected in
 * events. Listener turns every callback into a word and keeps the last banner view it is handed.
 * expect first drains the main looper, so reports that an adapter posts rather than makes directly
 * are counted too. resetAdState puts the static AppState ad fields and the Amazon adapter's
 * activity back after every test, because several tests change them and static fields outlive a
 * single test.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.device.ads.AdLayout;
import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Does the mediation layer's part: creates each ad class, requests an ad and reads the reports. */
@RunWith(RobolectricTestRunner.class)
public class AdMediationTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Never cleared within a test, so each expect call lists every report since the test began,
     * not just the newest ones.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set only by the banner overload of onReceivedAd; the turtle test looks inside the view it
     * holds.
     */
    private View banner;
    private final Listener listener = new Listener();

    /**
     * Implements both listener interfaces so one object can serve banner and interstitial
     * requests; both onReceivedAd overloads record the same word.
     */
    private class Listener implements CustomEventBannerListener, CustomEventInterstitialListener {
        public void onReceivedAd(View view) { banner = view; events.add("received"); }
        public void onReceivedAd() { events.add("received"); }
        public void onClick() { events.add("click"); }
        public void onFailedToReceiveAd() { events.add("failed"); }
        public void onPresentScreen() { events.add("presented"); }
        public void onDismissScreen() { events.add("dismissed"); }
    }

    @After
    public void resetAdState() {
        // Restores the values the tests start from, including the interstitial timing that the
        // payload test overwrites.
        AppState.adsDisabled = false;
        AppState.adRequestCount = 0;
        AppState.requestsSinceLastAd = 0;
        AppState.minTimeForFirstInterstitial = 30000L;
        AppState.minTimeBetweenInterstitials = 600000L;
        AppState.interstitialsActive = true;
        AppState.onlyPausedInterstitials = false;
        AmazonBannerAdapter.setActivity(null);
    }

    private void expect(String... reports) {
        // Runs everything posted to the main looper, so a report posted by an adapter lands in
        // events before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(reports), events);
    }

    @Test
    public void amazonBannerNeedsTheActivitySetAndHandsOverItsLayout() {
        AmazonBannerAdapter adapter = new AmazonBannerAdapter();
        // The activity is passed as the request's context, but without
        // AmazonBannerAdapter.setActivity the request still reports failed.
        adapter.requestBannerAd(listener, activity, "amazon", "", AdSize.BANNER, null, null);
        expect("failed");
        AmazonBannerAdapter.setActivity(activity);
        adapter.requestBannerAd(listener, activity, "amazon", "", AdSize.BANNER, null, null);
        expect("failed", "received");
        assertTrue(banner instanceof AdLayout);
    }

    /**
     * A null context gets a failed report and the real activity a received one; dismissing the
     * latest dialog reports dismissed, so these interstitials are shown as a Dialog.
     */
    private void showAndClose(CustomEventInterstitial interstitial) {
        interstitial.requestInterstitialAd(listener, null, "ad", "", null, null);
        expect("failed");
        interstitial.requestInterstitialAd(listener, activity, "ad", "", null, null);
        expect("failed", "received");
        interstitial.showInterstitial();
        expect("failed", "received", "presented");
        ShadowDialog.getLatestDialog().dismiss();
        expect("failed", "received", "presented", "dismissed");
    }

    @Test
    public void amazonInterstitialLoadsShowsAndCloses() {
        showAndClose(new AmazonInterstitial());
    }

    @Test
    public void startAppInterstitialLoadsShowsAndCloses() {
        showAndClose(new StartAppInterstitial());
    }

    @Test
    public void fallbackInterstitialStartsTheFallbackScreenWhenActive() {
        FallbackInterstitial fallback = new FallbackInterstitial();
        // The request with active=false gives the failed report and the one with active=true the
        // received report.
        fallback.requestInterstitialAd(listener, activity, "fallback", "active=false;probability=1000", null, null);
        fallback.requestInterstitialAd(listener, activity, "fallback", "active=true;probability=1000", null, null);
        expect("failed", "received");
        fallback.showInterstitial();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialFallbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tt", started.getStringExtra("type"));
    }

    @Test
    public void adFreeAppGetsNoHouseAds() {
        // With adsDisabled set, both house ads report failed even though both are active and five
        // requests have already been made.
        AppState.adsDisabled = true;
        AppState.adRequestCount = 5;
        new FallbackInterstitial().requestInterstitialAd(listener, activity, "fallback", "active=true;probability=1000", null, null);
        new TurtleTrailsBanner().requestBannerAd(listener, activity, "tt", "active=true;probability=1000;skip=0;initialSkip=0", AdSize.BANNER, null, null);
        expect("failed", "failed");
    }

    @Test
    public void payloadStoresTheInterstitialSettingsAndFillsNothing() {
        // The request reports failed while storing its settings in AppState statics;
        // minIntDelay=60 is kept as 60000 ms and is also written to the default shared
        // preferences.
        new PayloadInterstitial().requestInterstitialAd(listener, activity, "payload",
                "minIntDelay=60;minIntInterval=30;active=false;onlyPaused=true", null, null);
        expect("failed");
        assertEquals(60000L, AppState.minTimeForFirstInterstitial);
        assertEquals(600000L, AppState.minTimeBetweenInterstitials);
        assertEquals(false, AppState.interstitialsActive);
        assertEquals(true, AppState.onlyPausedInterstitials);
        assertEquals(60000L, PreferenceManager.getDefaultSharedPreferences(activity).getLong("minTimeForFirstInterstitial", 0));
    }

    @Test
    public void turtleBannerWaitsForInitialSkipThenEverySkipRequestsAndOpensTheStore() {
        TurtleTrailsBanner turtle = new TurtleTrailsBanner();
        String parameters = "active=true;probability=1000;skip=2;initialSkip=1";
        // adRequestCount follows the loop index and requestsSinceLastAd rises after every request;
        // with initialSkip=1 and skip=2, requests 0 to 3 give failed, received, failed, received.
        for (int request = 0; request < 4; request++) {
            AppState.adRequestCount = request;
            turtle.requestBannerAd(listener, activity, "tt", parameters, AdSize.BANNER, null, null);
            AppState.requestsSinceLastAd++;
        }
        expect("failed", "received", "failed", "received");
        // banner holds the view from the last received report, and its flipper is already running
        // with two pages.
        MyViewFlipper flipper = banner.findViewById(R.id.turtleadviewflipper);
        assertEquals(2, flipper.getChildCount());
        assertTrue(flipper.isFlipping());
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (1, 1) counts as a tap: it reports click and starts an activity whose
        // data names the advertised app's package.
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        expect("failed", "received", "failed", "received", "click");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("com.scynolion.turtletrails"));
    }
}
