package com.startapp.android.publish;

/**
 * Stand-in for StartApp's ads SDK, which no registry here serves: what a shown ad reports.
 */
public interface AdDisplayListener {
    void adHidden(Ad ad);

    void adDisplayed(Ad ad);
}
