package com.startapp.android.publish;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.startapp.android.publish.model.AdPreferences;

/**
 * Stand-in for StartApp's ads SDK, which no registry here serves: a full-screen ad. It loads on
 * the main looper (failing without an activity to show in), and once loaded shows one time in a
 * full-screen dialog, reporting displayed when shown and hidden when closed.
 */
public class StartAppAd extends Ad {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdPreferences adPreferences, final AdEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                    return;
                }
                ready = true;
                listener.onReceiveAd(StartAppAd.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!ready) {
            return false;
        }
        ready = false;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new View(context);
        ad.setBackgroundColor(Color.rgb(0, 120, 215));
        dialog.setContentView(ad);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.adDisplayed(StartAppAd.this);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.adHidden(StartAppAd.this);
            }
        });
        dialog.show();
        return true;
    }
}
