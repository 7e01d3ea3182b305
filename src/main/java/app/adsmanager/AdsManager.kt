package app.adsmanager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.ads.AdLoadingListener
import app.bannerholder.BannerAdHolder

/**
 * Loads banners into view groups. A request tries the primary placement first and, when a load
 * fails, the secondary and then the tertiary one.
 */
abstract class AdsManager {

    /** Groups waiting for a banner still loading. */
    val pendingGroups: MutableCollection<ViewGroup> = HashSet()

    /** The banner each group shows. */
    val adViews: MutableMap<ViewGroup, BannerAdHolder> = HashMap()

    abstract fun createPrimaryBanner(context: Context, adView: View, adId: Int): Pair<String, View>

    abstract fun createSecondaryBanner(context: Context, adView: View, adId: Int): Pair<String, View>

    abstract fun createTertiaryBanner(context: Context, adView: View, adId: Int): Pair<String, View>

    abstract fun getRuleName(): String

    abstract fun removeBanner(viewGroup: ViewGroup)

    abstract fun loadBanner(
        context: Context,
        ruleId: Int,
        viewGroup: ViewGroup,
        scenario: String,
        adRequestSize: Int,
        androidWidth: Int,
        androidHeight: Int,
        adLoadingListener: AdLoadingListener?
    )

    abstract fun bindBannerAd(
        viewGroup: ViewGroup,
        adView: View,
        adRequestSize: Int,
        androidWidth: Int,
        androidHeight: Int,
        adLoadingListener: AdLoadingListener?,
        failedBlock: (String) -> Unit
    )

    fun requestBanner(
        context: Context,
        ruleId: Int,
        viewGroup: ViewGroup,
        adView: View,
        adRequestSize: Int,
        androidWidth: Int,
        androidHeight: Int,
        adLoadingListener: AdLoadingListener?
    ) {
        val creators = listOf(::createPrimaryBanner, ::createSecondaryBanner, ::createTertiaryBanner)
        fun request(tier: Int) {
            val view = creators[tier](context, adView, ruleId).second
            bindBannerAd(viewGroup, view, adRequestSize, androidWidth, androidHeight, adLoadingListener) {
                if (tier + 1 < creators.size) {
                    request(tier + 1)
                } else if (pendingGroups.remove(viewGroup)) {
                    adLoadingListener?.setAdHolder(null)
                }
            }
        }
        request(0)
    }

    /** Puts the ad, sized androidWidth x androidHeight, into the group in place of what it held. */
    fun showAd(
        viewGroup: ViewGroup,
        adView: View,
        adRequestSize: Int,
        androidWidth: Int,
        androidHeight: Int,
        adLoadingListener: AdLoadingListener? = null
    ) {
        (adView.parent as? ViewGroup)?.removeView(adView)
        viewGroup.removeAllViews()
        viewGroup.addView(adView, ViewGroup.LayoutParams(androidWidth, androidHeight))
    }
}
