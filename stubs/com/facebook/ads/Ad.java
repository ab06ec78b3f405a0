/*
 * Stand-in for the ad service's Ad: an ad that was requested. Nothing here reaches a network.
 */
package com.facebook.ads;

public interface Ad {
}
