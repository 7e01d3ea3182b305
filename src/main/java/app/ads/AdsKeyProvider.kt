package app.ads

/**
 * Implemented by the Application to give the placement key for a caller's ad id and a rule's
 * fixed number.
 */
interface AdsKeyProvider {
    fun getAdsKey(source: Int, type: Int): String
}
