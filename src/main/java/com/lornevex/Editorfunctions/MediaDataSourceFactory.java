/*
 * Bundles three values in final package-visible fields set once by the constructor; it reads no
 * data itself and checks none of them for null.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;

/**
 * What the player's media source reads its data through: the context, the user agent and the
 * bandwidth estimator.
 */
public class MediaDataSourceFactory {

    final Context context;
    final String userAgent;
    final BandwidthEstimator bandwidthEstimator;

    public MediaDataSourceFactory(Context context, String userAgent, BandwidthEstimator bandwidthEstimator) {
        this.context = context;
        this.userAgent = userAgent;
        this.bandwidthEstimator = bandwidthEstimator;
    }
}
