package com.google.ads.consent;

/**
 * Stand-in for the ad consent SDK's status, which no registry here serves.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
