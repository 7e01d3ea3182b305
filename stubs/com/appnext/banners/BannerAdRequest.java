// Stand-in for the appnext ads SDK (not served): a banner request; it only records the mute choice.
package com.appnext.banners;

public class BannerAdRequest {
    private boolean mute;

    public BannerAdRequest setMute(boolean mute) {
        this.mute = mute;
        return this;
    }
}
