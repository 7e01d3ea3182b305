// Stand-in for the appnext ads SDK (not served): a banner view that loads and shows no ad. It keeps
// what the caller sets; loadAd requests nothing and never calls the listener, so the caller goes on.
package com.appnext.banners;

import android.content.Context;
import android.view.View;

public class BannerView extends View {
    private BannerSize bannerSize;
    private String placementId;
    private BannerListener bannerListener;

    public BannerView(Context context) {
        super(context);
    }

    public BannerSize getBannerSize() {
        return bannerSize;
    }

    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void loadAd(BannerAdRequest request) {
    }

    public void destroy() {
        bannerListener = null;
    }
}
