/*
 * Configures a banner rule that requests BannerSize.MEDIUM_RECTANGLE ads and passes bindAdView
 * 4322, 4323 and 4321; MediumRectangleBannerAdsRule uses the same size and numbers, so the two
 * differ only in getRuleName.
 */
package app.banner

import android.content.Context
import android.view.View
import com.appnext.banners.BannerSize

class LargeBannerAdsRule : BaseBannerAdsRule() {

    private val tag = LargeBannerAdsRule::class.java.simpleName

    override fun createPrimaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        // The caller's adId becomes the key lookup's source, and 4322 becomes its type.
        return bindAdView(context, adView, adId, 4322)
    }

    override fun createSecondaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4323)
    }

    override fun createTertiaryBanner(context: Context, adView: View, adId: Int): Pair<String, View> {
        return bindAdView(context, adView, adId, 4321)
    }

    override fun getRuleName(): String {
        return tag
    }

    override fun getBannerSize(): BannerSize {
        return BannerSize.MEDIUM_RECTANGLE
    }
}
