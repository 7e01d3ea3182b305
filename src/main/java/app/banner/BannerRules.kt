/*
 * Builds a registry of the five banner rules keyed 200 to 204; because the constructor is private,
 * instances come only from BannerRules.newBuilder().build().
 */
package app.banner

import app.rules.AdRule
import app.rules.RuleRegistry

class BannerRules private constructor() : RuleRegistry() {

    class Builder {
        fun build(): AdRule {
            return BannerRules().apply {
                // Rules are registered inside build, so every instance handed out already holds
                // all five entries.
                registerRules()
            }
        }
    }

    fun registerRules() {
        rules.apply {
            put(200, AdaptiveBannerAdsRule())
            put(201, MediumRectangleBannerAdsRule())
            put(202, LargeBannerAdsRule())
            put(203, ExitBannerAdsRule())
            put(204, ExitLargeBannerAdsRule())
        }
    }

    companion object Factory {
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
