package com.amazon.device.ads;

/**
 * Stand-in for Amazon's mobile ads SDK, which no registry here serves: an ad that reports to an
 * AdListener.
 */
public interface Ad {
}
