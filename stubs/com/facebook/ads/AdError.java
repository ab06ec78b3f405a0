/*
 * Stand-in for the ad service's AdError. The stand-in ads never fail, so none is made.
 */
package com.facebook.ads;

/**
 * No error code or message here, unlike the ad service's AdError.
 */
public class AdError {
}
