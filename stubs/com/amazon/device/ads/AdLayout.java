package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Amazon's mobile ads SDK, which no registry here serves: a banner view that loads
 * a plain banner of its size on the main looper and reports to its listener, as the SDK does
 * once its request returns. A destroyed layout loads nothing and reports the failure.
 */
public class AdLayout extends FrameLayout implements Ad {
    private final AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean destroyed;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError("The ad layout was destroyed"));
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                View banner = new View(getContext());
                banner.setBackgroundColor(Color.rgb(255, 153, 0));
                removeAllViews();
                addView(banner, new LayoutParams(Math.round(adSize.getWidth() * density),
                        Math.round(adSize.getHeight() * density), Gravity.CENTER));
                listener.onAdLoaded(AdLayout.this, new AdProperties());
            }
        });
        return !destroyed;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
