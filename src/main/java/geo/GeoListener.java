package geo;

/**
 * Receives the locating events GeoEvents hands out, always on the main thread. Every method does
 * nothing unless overridden.
 */
public class GeoListener {
    /** A place name was worked out for the fix. */
    public void onAddressResolved(String locationName) {
    }

    /** A fix and its address arrived. */
    public void onLocationReceived(GeoResult location) {
    }

    /** No fix, or no address for it, could be had. */
    public void onLocationFailed() {
    }

    public void onLocatingStarted() {
    }

    public void onLocatingStopped() {
    }

    /** The network location provider was switched on (true) or off. */
    public void onNetworkStateChanged(boolean isStart) {
    }

    /** The GPS provider was switched on (true) or off. */
    public void onGpsStateChanged(boolean isStart) {
    }
}
