/*
 * Configures a banner rule that requests BannerSize.MEDIUM_RECTANGLE ads while passing bindAdView
 * the same fixed numbers as ExitBannerAdsRule (4325, 4326, 4324), so the two differ only in banner
 * size and in the name getRuleName reports.
 */
package app.banner

import android.content.Context
import android.view.View
import com.appnext.banners.BannerSize

class ExitLargeBannerAdsRule : BaseBannerAdsRule() {

    /**
     * The reported name is the class's simple name, read at runtime.
     */
    private val tag = ExitLargeBannerAdsRule::class.java.simpleName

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
        return BannerSize.MEDIUM_RECTANGLE
    }
}
