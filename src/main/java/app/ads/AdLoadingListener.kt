package app.ads

import app.adholder.AdHolder

/**
 * Told which holder a load produced (null when none came); an ad is shown at once only when it
 * reports ready.
 */
interface AdLoadingListener {
    fun setAdHolder(adHolder: AdHolder?)

    fun isReady(): Boolean
}
