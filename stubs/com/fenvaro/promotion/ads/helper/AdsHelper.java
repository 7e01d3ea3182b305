// Stand-in for the maker's ads SDK helper (interstitial and banner ads). No ad network is
// reached: an interstitial shows nothing and reports false so the caller goes on at once, and a
// banner leaves its container empty.
package com.fenvaro.promotion.ads.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import ads.AdsCallback;

public class AdsHelper {
    private static AdsHelper instance;

    private AdsHelper() {
    }

    public static synchronized AdsHelper getInstance(Application application) {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    /** Shows no interstitial: returns false, so the caller carries on itself. */
    public boolean showInterstitialAd(Activity activity, String placement, boolean force, AdsCallback callback) {
        return false;
    }

    /** Banner tied to an activity: no ad, the container stays empty. */
    public void showBannerAd(Activity activity, ViewGroup container) {
        container.removeAllViews();
    }

    public void releaseBannerAd(ViewGroup container) {
        container.removeAllViews();
    }

    /** Simple banner from a context: no ad, the container stays empty. */
    public void showSimpleBannerAd(Context context, ViewGroup container) {
        container.removeAllViews();
    }

    public void releaseSimpleBannerAd(ViewGroup container) {
        container.removeAllViews();
    }

    /** There is no app-open ad to skip. */
    public void skipNextAppOpenAd() {
    }
}
