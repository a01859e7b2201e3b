package com.startapp.android.publish.model;

/**
 * Stand-in for StartApp's ads SDK, which no registry here serves: the account an ad is requested
 * for.
 */
public class AdPreferences {
    final String developerId;
    final String appId;

    public AdPreferences(String developerId, String appId) {
        this.developerId = developerId;
        this.appId = appId;
    }
}
