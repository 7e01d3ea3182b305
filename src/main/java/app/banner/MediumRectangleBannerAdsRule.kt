/*
 * Configures a banner rule for BannerSize.MEDIUM_RECTANGLE ads; each create method binds the view
 * through bindAdView with its own fixed number: 4322 for primary, 4323 for secondary and 4321 for
 * tertiary, with the caller's adId as the key lookup's source.
 */
package app.banner

import android.content.Context
import android.view.View
import com.appnext.banners.BannerSize

class MediumRectangleBannerAdsRule : BaseBannerAdsRule() {

    /**
     * The tag is the class's simple name and is what getRuleName reports.
     */
    private val tag = MediumRectangleBannerAdsRule::class.java.simpleName

    override fun createPrimaryBanner(
        context: Context,
        adView: View,
        adId: Int
    ): Pair<String, View> {
        return bindAdView(context, adView, adId, 4322)
    }

    override fun createSecondaryBanner(
        context: Context,
        adView: View,
        adId: Int
    ): Pair<String, View> {
        return bindAdView(context, adView, adId, 4323)
    }

    override fun createTertiaryBanner(
        context: Context,
        adView: View,
        adId: Int
    ): Pair<String, View> {
        return bindAdView(context, adView, adId, 4321)
    }

    override fun getRuleName(): String {
        return tag
    }

    override fun getBannerSize(): BannerSize {
        return BannerSize.MEDIUM_RECTANGLE
    }
}
