package com.lornevex.Editorfunctions;

/**
 * Estimates the bandwidth of the player's data source. The video is a local file, so nothing is
 * measured.
 */
public class BandwidthEstimator {
}
