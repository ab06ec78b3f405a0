/*
 * Stand-in for the ad service's native ad: loading answers onAdLoaded at once with a blank ad
 * that has no call to action, so that the screens' code that binds an ad runs. Nothing here
 * reaches a network.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {

    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            // onMediaDownloaded and onLoggingImpression are never called here, unlike the ad
            // service.
            listener.onAdLoaded(this);
        }
    }

    public void unregisterView() {
    }

    /**
     * Registers nothing, so clicks on the ad's views do nothing.
     */
    public void registerViewForInteraction(View adView, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdvertiserName() {
        return "";
    }

    public String getAdBodyText() {
        return "";
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public String getSponsoredTranslation() {
        return "";
    }
}
