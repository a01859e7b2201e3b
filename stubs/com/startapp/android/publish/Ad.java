package com.startapp.android.publish;

/**
 * Stand-in for StartApp's ads SDK, which no registry here serves: an ad handed to its listeners.
 */
public class Ad {
}
