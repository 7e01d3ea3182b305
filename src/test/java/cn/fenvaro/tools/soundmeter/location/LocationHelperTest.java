/*
 * Runs the LocationHelper singleton against Robolectric's location manager, with a shadow that
 * replaces Geocoder.getFromLocation so each lookup returns a list the test chooses. Setup grants
 * coarse location, turns on the network provider and registers a listener with GeoEvents; the
 * listener records each callback by name, in order. Teardown unregisters the listener and releases
 * the helper so the singleton carries nothing into the next test. Each test starts locating,
 * simulates a fix and polls until "stopped" arrives. It then checks the event order and the
 * result, or that a permission request went out and no events fired.
 */
package cn.fenvaro.tools.soundmeter.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import geo.GeoEvents;
import geo.GeoListener;
import geo.GeoResult;

/** A location fix becomes an address for the watermark, through LocationManager and Geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = LocationHelperTest.GeocoderAnswer.class)
public class LocationHelperTest {
    /** The address lookup answers what the test set, for whichever Geocoder asks. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * These fields are static and outlive a single test, so setGeocoderAnswer resets both
         * before a test relies on them.
         */
        static List<Address> answer = Collections.emptyList();
        static double askedLatitude;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The shadow records the latitude it was asked about, so a test can show the lookup
            // used the fix even when no address comes back.
            askedLatitude = latitude;
            return answer;
        }
    }

    private final List<String> events = new ArrayList<>();
    /**
     * Stays null unless onLocationReceived runs, which the failing test checks.
     */
    private GeoResult received;
    private final GeoListener listener = new GeoListener() {
        @Override
        public void onLocationReceived(GeoResult location) {
            received = location;
            events.add("received");
        }

        @Override
        public void onLocationFailed() {
            events.add("failed");
        }

        @Override
        public void onLocatingStarted() {
            events.add("started");
        }

        @Override
        public void onLocatingStopped() {
            events.add("stopped");
        }
    };
    private Activity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Only coarse location is granted, and the permission test revokes that same permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location is enabled both overall and for the network provider, which matches the
        // provider of the simulated fix.
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GeoEvents.register(listener);
    }

    @After
    public void tearDown() {
        GeoEvents.unregister(listener);
        // Releases the singleton helper so its state does not reach the next test.
        LocationHelper.getInstance().release();
    }

    private static Location fix() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.8584);
        location.setLongitude(2.2945);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void setGeocoderAnswer(List<Address> addresses) {
        GeocoderAnswer.answer = addresses;
        // Clearing the recorded latitude to 0 keeps a value left from an earlier test from passing
        // the latitude assertion.
        GeocoderAnswer.askedLatitude = 0;
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Polls at most 200 rounds of idling the main looper and sleeping 10 ms, about two
        // seconds. It returns quietly on timeout, so a missing event only shows in the assertions
        // that follow.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aFixIsLookedUpAndItsAddressHandedToTheListeners() throws Exception {
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Paris");
        address.setThoroughfare("Avenue Anatole France");
        setGeocoderAnswer(Collections.singletonList(address));

        LocationHelper.getInstance().startLocating(new WeakReference<>(activity), true);
        // "started" is checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("started", events.get(0));
        locationManager.simulateLocation(fix());
        awaitEvent("stopped");

        // An exact list, so a repeated or out-of-order callback fails the test.
        assertEquals(java.util.Arrays.asList("started", "received", "stopped"), events);
        assertEquals("Paris", received.getAddress().getLocality());
        assertEquals(48.8584, received.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aFixWithoutAnAddressFails() throws Exception {
        // With no address returned, the fix should end in "failed" and no result.
        setGeocoderAnswer(Collections.emptyList());
        LocationHelper.getInstance().startLocating(new WeakReference<>(activity), true);
        locationManager.simulateLocation(fix());
        awaitEvent("stopped");
        assertEquals(48.8584, GeocoderAnswer.askedLatitude, 1e-6);
        assertTrue(events.contains("failed"));
        assertNull(received);
    }

    @Test
    public void withoutPermissionTheSystemIsAskedFirst() {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // While the permission is denied, startLocating is expected to ask the activity for it
        // under REQUEST_CODE and to fire no events.
        LocationHelper.getInstance().startLocating(new WeakReference<>(activity), true);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(LocationHelper.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(events.isEmpty());
    }

}
