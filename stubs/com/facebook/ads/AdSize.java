/*
 * Stand-in for the ad service's banner sizes.
 */
package com.facebook.ads;

/**
 * Only this size here; the ad service offers others, such as BANNER_HEIGHT_90.
 */
public enum AdSize {
    BANNER_HEIGHT_50
}
