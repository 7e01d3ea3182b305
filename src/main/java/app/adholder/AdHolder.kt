package app.adholder

/**
 * Holds a loaded ad until its place no longer needs it.
 */
interface AdHolder {
    fun release()
}
