package com.amazon.device.ads;

/**
 * Stand-in for Amazon's mobile ads SDK, which no registry here serves: the properties of a loaded
 * ad, which the callers do not read.
 */
public final class AdProperties {
    AdProperties() {
    }
}
