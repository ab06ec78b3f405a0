/*
 * Stand-in for the ad service's AdOptionsView, the ad-choices mark beside a native ad: a plain
 * empty view.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {

    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout adLayout) {
        // The ad and its layout are ignored, so no ad-choices icon shows.
        super(context);
    }
}
