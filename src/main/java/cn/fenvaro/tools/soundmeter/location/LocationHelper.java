/*
 * Runs a one-shot location and address lookup for an activity through a shared singleton.
 * startLocating checks the permission and the location service, asking or explaining through
 * dialogs when either is missing. Otherwise it calls locate, which picks a provider, asks for a
 * current fix and falls back to the last known one. onFix geocodes the fix on a background thread
 * and posts the result or a failure through GeoEvents. A lifecycle watcher on the application
 * resumes locating when the tracked activity comes back with pendingRequest set, and release
 * cancels the fix request and unregisters the watcher.
 */
package cn.fenvaro.tools.soundmeter.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.fenvaro.tools.soundmeter.dialog.LocationPermissionDialog;
import geo.GeoEvents;
import geo.GeoResult;

/**
 * Finds where the device is and which address that is: asks for the coarse location permission
 * and the location service where they are missing (LocationPermissionDialog), takes one fix from
 * LocationManager, looks its address up with Geocoder and hands the result out through GeoEvents.
 */
public class LocationHelper {
    /**
     * Passed to the permission request and checked in onRequestPermissionsResult; results carrying
     * any other code are ignored.
     */
    public static final int REQUEST_CODE = 104;

    /** Set when the user was sent to a settings screen; locating resumes when the screen returns. */
    public static boolean pendingRequest = false;

    /**
     * Created on the first getInstance call and then reused by every caller.
     */
    private static LocationHelper instance;

    /**
     * A single thread, so address lookups never overlap and run in the order the fixes arrive.
     */
    private final ExecutorService geocodeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Weak, so the helper does not keep a finished activity alive; the resume watcher compares its
     * referent by identity.
     */
    private WeakReference<Activity> activityRef;
    private boolean lightTheme;
    /**
     * Once set, later calls without permission show the explanation dialog instead of the system
     * prompt.
     */
    private boolean permissionAsked;
    /**
     * The signal of the newest fix request; locate replaces it and cancels the old one, and
     * release cancels it.
     */
    private CancellationSignal cancellationSignal;
    private Application application;
    private Application.ActivityLifecycleCallbacks resumeWatcher;

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    /**
     * Either coarse or fine permission counts as granted, although only coarse is requested.
     */
    public boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void startLocating(WeakReference<? extends Activity> reference, boolean lightTheme) {
        Activity activity = reference.get();
        // A gone or finishing activity gets nothing, so no dialog is attached to a dying window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.activityRef = new WeakReference<>(activity);
        this.lightTheme = lightTheme;
        // The watcher is registered before the checks, so returning from a settings screen opened
        // by the dialogs can resume locating.
        watchResume(activity);
        if (!hasPermission(activity)) {
            // The first time the system asks; after that the dialog explains and asks again or
            // leads to the settings screen.
            if (!permissionAsked) {
                permissionAsked = true;
                requestPermission(activity);
            } else {
                showPermissionDialog(activity, 1);
            }
            return;
        }
        // Type 1 asks for the permission and type 2 reports that the location service is off.
        if (!isLocationServiceEnabled(activity)) {
            showPermissionDialog(activity, 2);
            return;
        }
        // The application context is used so that the fix callback and the geocoder do not hold
        // the activity.
        locate(activity.getApplicationContext());
    }

    public void onRequestPermissionsResult(WeakReference<? extends Activity> reference, int requestCode, int[] grantResults, boolean lightTheme) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // One granted entry is enough; for example, {DENIED, GRANTED} restarts locating. An empty
        // array falls through to the dialog.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // startLocating rechecks everything, including the service state, instead of
                // locating directly.
                startLocating(reference, lightTheme);
                return;
            }
        }
        Activity activity = reference.get();
        if (activity != null && !activity.isFinishing()) {
            showPermissionDialog(activity, 1);
        }
    }

    /**
     * pendingRequest, permissionAsked and the executor are left as they are. Because resumeWatcher
     * is cleared, a later startLocating registers a new watcher.
     */
    public void release() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (application != null && resumeWatcher != null) {
            application.unregisterActivityLifecycleCallbacks(resumeWatcher);
        }
        application = null;
        resumeWatcher = null;
        activityRef = null;
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        start(context, intent);
    }

    /**
     * The context must be an Activity, because it is cast to one for the request.
     */
    public static void requestPermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    public static void openLocationSettings(Context context) {
        start(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity needs the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A failure to start the screen is printed and swallowed, so callers get no signal of it.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionDialog(Activity activity, int type) {
        new LocationPermissionDialog(new WeakReference<>(activity), lightTheme, type).show();
    }

    /** Locating goes on when the screen comes back from a settings screen the user was sent to. */
    private void watchResume(Activity activity) {
        // Registers at most once, until release clears resumeWatcher.
        if (resumeWatcher != null) {
            return;
        }
        application = activity.getApplication();
        resumeWatcher = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Acts only when a settings trip was flagged and the resumed activity is the same
                // object as the tracked one. The flag is cleared before the checks, so returning
                // still without permission or service does not prompt again.
                if (!pendingRequest || activityRef == null || activityRef.get() != resumed) {
                    return;
                }
                pendingRequest = false;
                if (hasPermission(resumed) && isLocationServiceEnabled(resumed)) {
                    locate(resumed.getApplicationContext());
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        };
        application.registerActivityLifecycleCallbacks(resumeWatcher);
    }

    @SuppressWarnings("MissingPermission")
    private void locate(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            GeoEvents.postLocationFailed();
            return;
        }
        // The cancelled earlier request's callback returns early, so only the newest request
        // reports.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        GeoEvents.postLocatingStarted();
        GeoEvents.postGpsStateChanged(gps);
        GeoEvents.postNetworkStateChanged(network);
        // Network is preferred over GPS, and passive is used when neither is enabled; for example,
        // GPS on and network off gives GPS.
        String provider = network ? LocationManager.NETWORK_PROVIDER
                : gps ? LocationManager.GPS_PROVIDER : LocationManager.PASSIVE_PROVIDER;
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal,
                    ContextCompat.getMainExecutor(context), location -> {
                        // Runs on the main executor; a request cancelled by a newer locate or by
                        // release drops its result.
                        if (signal.isCanceled()) {
                            return;
                        }
                        if (location == null) {
                            // A null current fix falls back to the cached fix of the same
                            // provider, which may also be null.
                            location = manager.getLastKnownLocation(provider);
                        }
                        onFix(context, location);
                    });
        } catch (SecurityException e) {
            // A SecurityException here is reported as a failure, followed by a stop event.
            GeoEvents.postLocationFailed();
            GeoEvents.postLocatingStopped();
        }
    }

    private void onFix(Context context, Location location) {
        if (location == null) {
            GeoEvents.postLocationFailed();
            GeoEvents.postLocatingStopped();
            return;
        }
        // Geocoder lookups block, so they run on the executor, and their GeoEvents are posted from
        // that background thread.
        geocodeExecutor.execute(() -> {
            Address address = null;
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (address != null) {
                GeoEvents.postLocationReceived(new GeoResult(location, address));
            } else {
                GeoEvents.postLocationFailed();
            }
            GeoEvents.postLocatingStopped();
        });
    }
}
