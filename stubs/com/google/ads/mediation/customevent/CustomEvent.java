package com.google.ads.mediation.customevent;

/**
 * Stand-in for the AdMob SDK's custom event, which no registry here serves: the mediation layer
 * creates a custom event by class name and destroys it when done.
 */
public interface CustomEvent {
    void destroy();
}
