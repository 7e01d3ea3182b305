/*
 * Delays an activity launch until an interstitial ad closes. Each method asks the shared ads
 * helper to show one ad and hands it a callback that launches from onAdClosed. When the helper
 * reports that it showed nothing, the method launches directly instead.
 */
package app.storage;

import android.app.Activity;
import android.content.Intent;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import ads.AdsCallback;

public abstract class AdGatedNavigator {

    /**
     * When showInterstitialAd returns true, the launch waits until the ad is closed; when it returns false, it
     * happens at once.
     */
    public static void startActivityWithAd(Activity activity, Intent intent) {
        boolean showSuc = AdsHelper.getInstance(activity.getApplication())
                .showInterstitialAd(activity, "", true, new AdsCallback() {
                    // The shown event needs no action; only closing the ad triggers the launch.
                    @Override
                    public void onAdShown() {
                    }

                    @Override
                    public void onAdClosed() {
                        activity.startActivity(intent);
                    }
                });
        if (!showSuc) {
            activity.startActivity(intent);
        }
    }

    /**
     * Same gating as startActivityWithAd, but both launch paths use startActivityForResult with
     * the given requestCode.
     */
    public static void startActivityForResultWithAd(Activity activity, Intent intent, int requestCode) {
        boolean showSuc = AdsHelper.getInstance(activity.getApplication())
                .showInterstitialAd(activity, "", true, new AdsCallback() {
                    @Override
                    public void onAdShown() {
                    }

                    @Override
                    public void onAdClosed() {
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
        if (!showSuc) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
