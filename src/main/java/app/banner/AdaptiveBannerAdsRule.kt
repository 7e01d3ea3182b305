/*
 * Configures a banner rule that requests BannerSize.BANNER ads; its three create methods differ
 * only in the fixed number they pass to bindAdView, which turns that number and the caller's id
 * into a placement key.
 */
package app.banner

import android.content.Context
import android.view.View
import com.appnext.banners.BannerSize

class AdaptiveBannerAdsRule : BaseBannerAdsRule() {

    private val tag = AdaptiveBannerAdsRule::class.java.simpleName

    override fun createPrimaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        // The caller's adId becomes bindAdView's ruleId argument, and 4319 fills its adId slot.
        return bindAdView(context, adView, adId, 4319)
    }

    override fun createSecondaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4320)
    }

    override fun createTertiaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4318)
    }

    override fun getRuleName(): String {
        return tag
    }

    override fun getBannerSize(): BannerSize {
        return BannerSize.BANNER
    }
}
