package app.banner

import android.app.Application
import ads.AdFreeChecker

/** Ads show unless the user has bought the ad-free version. */
fun Application.isAdEnabled(): Boolean = !AdFreeChecker.isAdFree(this)
