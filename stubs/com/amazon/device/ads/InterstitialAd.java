package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Amazon's mobile ads SDK, which no registry here serves: a full-screen ad. It loads
 * on the main looper (failing when its activity is finishing), and once loaded shows in a
 * full-screen dialog, reporting expanded when shown and dismissed when closed.
 */
public class InterstitialAd implements Ad {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    listener.onAdFailedToLoad(InterstitialAd.this, new AdError("The activity is finishing"));
                    return;
                }
                ready = true;
                listener.onAdLoaded(InterstitialAd.this, new AdProperties());
            }
        });
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new View(activity);
        ad.setBackgroundColor(Color.rgb(255, 153, 0));
        dialog.setContentView(ad);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.onAdExpanded(InterstitialAd.this);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onAdDismissed(InterstitialAd.this);
            }
        });
        dialog.show();
        return true;
    }
}
