package com.amazon.device.ads;

/**
 * Stand-in for Amazon's mobile ads SDK, which no registry here serves: why an ad failed to load.
 */
public final class AdError {
    final String message;

    AdError(String message) {
        this.message = message;
    }
}
