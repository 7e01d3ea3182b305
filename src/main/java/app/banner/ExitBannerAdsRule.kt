/*
 * Configures a banner rule that requests BannerSize.LARGE_BANNER ads; its create methods pass
 * bindAdView the fixed numbers 4325, 4326 and 4324, the same set ExitLargeBannerAdsRule uses, so
 * both rules make the same key lookups for a given caller id.
 */
package app.banner

import android.content.Context
import android.view.View
import com.appnext.banners.BannerSize

class ExitBannerAdsRule : BaseBannerAdsRule() {

    private val tag = ExitBannerAdsRule::class.java.simpleName

    override fun createPrimaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4325)
    }

    override fun createSecondaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4326)
    }

    override fun createTertiaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4324)
    }

    override fun getRuleName(): String {
        return tag
    }

    override fun getBannerSize(): BannerSize {
        return BannerSize.LARGE_BANNER
    }
}
