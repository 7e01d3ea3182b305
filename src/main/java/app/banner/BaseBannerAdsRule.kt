/*
 * Loads Appnext banner ads into view groups and tracks each group's state in the inherited
 * pendingGroups set and adViews map. loadBanner checks that ads are enabled, builds a BannerView
 * sized by the subclass, marks the group pending and calls requestBanner. bindBannerAd starts a
 * muted load, and on arrival placeBanner hands the holder to the listener or shows the ad.
 * removeBanner clears both records, so an ad that finishes loading afterwards finds neither and is
 * destroyed.
 */
package app.banner

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.adholder.AdHolder
import app.adsmanager.AdsManager
import app.ads.AdLoadingListener
import app.ads.AdsKeyProvider
import app.bannerholder.BannerAdHolder
import com.appnext.banners.BannerAdRequest
import com.appnext.banners.BannerListener
import com.appnext.banners.BannerSize
import com.appnext.banners.BannerView
import com.appnext.core.AppnextAdCreativeType
import com.appnext.core.AppnextError
import java.lang.ref.WeakReference

abstract class BaseBannerAdsRule : AdsManager() {

    abstract fun getBannerSize(): BannerSize

    /**
     * Keys come only from an Application that implements AdsKeyProvider; any other application
     * yields an empty string.
     */
    fun fetchAdsKey(application: Application, source: Int, type: Int): String {
        return if (application is AdsKeyProvider) {
            application.getAdsKey(source, type)
        } else {
            ""
        }
    }

    protected fun bindAdView(
        context: Context,
        adView: View,
        ruleId: Int,
        adId: Int
    ): Pair<String, View> {
        // The key is looked up with ruleId as source and adId as type; an application context that
        // is not an Application yields an empty key.
        val key = when {
            context.applicationContext is Application -> {
                fetchAdsKey(context.applicationContext as Application, ruleId, adId)
            }

            else -> {
                ""
            }
        }
        // Only a BannerView receives the key as its placement id; other views are returned with
        // the key but left untouched.
        if (adView is BannerView) {
            adView.setPlacementId(key)
        }
        return key to adView
    }

    override fun removeBanner(viewGroup: ViewGroup) {
        // Dropping the group from pendingGroups first means a load still in flight for it reaches
        // the destroy branch in onAdLoaded.
        if (pendingGroups.contains(viewGroup)) {
            pendingGroups.remove(viewGroup)
        }
        val adHolder = adViews[viewGroup]
        if (adHolder != null) {
            adHolder.release()
            viewGroup.removeAllViews()
            adViews.remove(viewGroup)
        }
    }

    override fun loadBanner(
        context: Context,
        ruleId: Int,
        viewGroup: ViewGroup,
        scenario: String,
        adRequestSize: Int,
        androidWidth: Int,
        androidHeight: Int,
        adLoadingListener: AdLoadingListener?
    ) {
        // The enabled check runs only when the application context is an Application; otherwise
        // loading proceeds.
        if ((context.applicationContext is Application)) {
            if (!(context.applicationContext as Application).isAdEnabled()) {
                adLoadingListener?.let { adLoader ->
                    adLoader.setAdHolder(null)
                }
                return
            }
        }
        val adBannerView = BannerView(context)
        adBannerView.bannerSize = getBannerSize()
        // The group must be pending before the request, because onAdLoaded places an ad in a group
        // that has no holder only if that group is still pending.
        pendingGroups.add(viewGroup)
        requestBanner(
            context,
            ruleId,
            viewGroup,
            adBannerView,
            adRequestSize,
            androidWidth,
            androidHeight,
            adLoadingListener
        )
    }

    override fun bindBannerAd(
        viewGroup: ViewGroup,
        adView: View,
        adRequestSize: Int,
        androidWidth: Int,
        androidHeight: Int,
        adLoadingListener: AdLoadingListener?,
        failedBlock: (String) -> Unit
    ) {
        // Views that are not a BannerView are ignored: no load starts and neither callback fires.
        if (adView is BannerView) {
            val bannerRequest = BannerAdRequest()
            bannerRequest.setMute(true)
            adView.loadAd(bannerRequest)
            // Holding the group weakly keeps the listener from keeping it alive; if the group has
            // been collected by load time, the ad view is destroyed.
            val weakReference = WeakReference(viewGroup)
            adView.setBannerListener(object : BannerListener() {
                override fun onAdLoaded(s: String, creativeType: AppnextAdCreativeType) {
                    super.onAdLoaded(s, creativeType)
                    val holderGroup = weakReference.get()
                    if (holderGroup == null) {
                        adView.destroy()
                        return
                    }
                    // A group that already has a holder is being reloaded: the new holder replaces
                    // the old one, which is released only if it wraps a different BannerView, and
                    // then the ad is placed.
                    if (adViews.containsKey(holderGroup)) {
                        val existingAdHolder = adViews[holderGroup]
                        pendingGroups.remove(holderGroup)
                        val adHolder = BannerAdHolder(adView)
                        adViews[holderGroup] = adHolder
                        if (existingAdHolder != null && existingAdHolder.bannerView != adHolder.bannerView) {
                            existingAdHolder.release()
                        }
                        placeBanner(holderGroup, adView, adRequestSize, androidWidth, androidHeight, adHolder, adLoadingListener)
                    } else {
                        // The group was removed while the ad was loading
                        if (!pendingGroups.contains(holderGroup)) {
                            adView.destroy()
                        } else {
                            pendingGroups.remove(holderGroup)
                            val adHolder = BannerAdHolder(adView)
                            adViews[holderGroup] = adHolder
                            placeBanner(holderGroup, adView, adRequestSize, androidWidth, androidHeight, adHolder, adLoadingListener)
                        }
                    }
                }

                override fun onError(error: AppnextError) {
                    super.onError(error)
                    // Only the message is reported; the group's entries in pendingGroups and
                    // adViews are left unchanged.
                    failedBlock(error.errorMessage)
                }
            })
        }
    }

    private fun placeBanner(holderView: ViewGroup, ad: View, adRequestSize: Int, androidWidth: Int, androidHeight: Int, adHolder: AdHolder?, adLoadingListener: AdLoadingListener?) {
        // With a listener, the holder is always handed over, but the ad is shown only if isReady
        // returns true; without a listener, it is shown at once.
        if (adLoadingListener != null) {
            adLoadingListener.setAdHolder(adHolder)
            if (adLoadingListener.isReady()) {
                showAd(holderView, ad, adRequestSize, androidWidth, androidHeight, adLoadingListener)
            }
        } else {
            showAd(holderView, ad, adRequestSize, androidWidth, androidHeight)
        }
    }
}
