/*
 * Stand-in for the ad service's banner: an empty view that goes into its container and shows
 * nothing when loaded. Nothing here reaches a network.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {

    public AdView(Context context, String placementId, AdSize size) {
        // The placement id and size are ignored.
        super(context);
    }

    public void loadAd() {
    }
}
