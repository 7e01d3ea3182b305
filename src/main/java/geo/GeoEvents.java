/*
 * Fans locating events out to a static listener list and delivers them on the main thread.
 * Registration and removal run under the class lock. Each post wraps a listener callback in an
 * Event and runs it at once when already on the main looper, or else queues it through a
 * main-looper Handler. Delivery walks a copy of the list, so callbacks may register or unregister
 * listeners mid-loop.
 */
package geo;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands locating events to the registered listeners, always on the main thread.
 */
public final class GeoEvents {
    private static final List<GeoListener> listeners = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GeoEvents() {
    }

    public static synchronized void register(GeoListener listener) {
        // Null and duplicate registrations are ignored, so a listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(GeoListener listener) {
        listeners.remove(listener);
    }

    public static void postLocatingStarted() {
        post(GeoListener::onLocatingStarted);
    }

    public static void postLocatingStopped() {
        post(GeoListener::onLocatingStopped);
    }

    public static void postLocationReceived(GeoResult result) {
        post(listener -> listener.onLocationReceived(result));
    }

    public static void postLocationFailed() {
        post(GeoListener::onLocationFailed);
    }

    public static void postGpsStateChanged(boolean enabled) {
        post(listener -> listener.onGpsStateChanged(enabled));
    }

    public static void postNetworkStateChanged(boolean enabled) {
        post(listener -> listener.onNetworkStateChanged(enabled));
    }

    private interface Event {
        void deliver(GeoListener listener);
    }

    private static void post(Event event) {
        // On the main thread delivery is synchronous and finishes before post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mainHandler.post(() -> deliver(event));
        }
    }

    private static void deliver(Event event) {
        List<GeoListener> copy;
        // The copy is taken under the lock. A listener removed during delivery still gets the
        // current event.
        synchronized (GeoEvents.class) {
            copy = new ArrayList<>(listeners);
        }
        for (GeoListener listener : copy) {
            event.deliver(listener);
        }
    }
}
