package com.google.ads.mediation;

/**
 * Stand-in for the AdMob SDK's mediation request details, which no registry here serves; the
 * custom events only pass it along.
 */
public class MediationAdRequest {
}
