// Stand-in for the ads SDK's interstitial callback: told when an ad shows and when it closes.
package ads;

public interface AdsCallback {
    void onAdShown();

    void onAdClosed();
}
