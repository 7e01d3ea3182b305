package app.bannerholder

import app.adholder.AdHolder
import com.appnext.banners.BannerView

/**
 * Holds one loaded banner; releasing it destroys the banner.
 */
class BannerAdHolder(val bannerView: BannerView) : AdHolder {
    override fun release() {
        bannerView.destroy()
    }
}
