package cn.fenvaro.tools.soundmeter.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part around the app under Robolectric: the manifest's services are created and
 * their binders handed to bindService; started service intents reach onStartCommand; started
 * activities are created in turn; time passes for the app's own threads and the main looper alike.
 */
public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /** Intents for screens outside the app (system settings, other apps), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;
    private int screens;

    public Device() {
        try {
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                ServiceController<?> controller =
                        Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, info.name), controller.get().onBind(new Intent()));
                services.put(info.name, controller);
            }
            // The phone's settings app, which opens an app's details page.
            ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
            IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            details.addCategory(Intent.CATEGORY_DEFAULT);
            details.addDataScheme("package");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, details);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A returning user (guide seen, microphone allowed) whose microphone hears 200 ms stretches of
     * these peaks, over and over.
     */
    public static Device returningUser(int... peaks) throws IOException {
        Microphone.feed(Microphone.writeWav(new File("target/test-input.wav"), peaks));
        Device device = new Device();
        shadowOf(device.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.preference.PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putBoolean("is_show_guide_page", false).apply();
        return device;
    }

    /** Taps the launcher icon: the MAIN/LAUNCHER activity starts, then whatever it starts. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launcher);
        return follow();
    }

    /** Creates each activity started so far, in order, and returns the one on top. */
    public Activity follow() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            startActivity(next);
        }
        return top();
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The user leaves the top screen for a moment and comes back to it. */
    public void reopen() {
        Activity top = top();
        for (ActivityController<?> c : activities) {
            if (c.get() == top) c.pause().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName()).get();
    }

    /** Lets ms of real time pass: the app's threads run, started services get their intents. */
    public void pump(long ms) {
        long clock = System.currentTimeMillis(), end = clock + ms;
        do {
            deliverServiceStarts();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        } while (clock < end);
        deliverServiceStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void deliverServiceStarts() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<?> controller = services.get(i.getComponent().getClassName());
            if (controller != null) controller.get().onStartCommand(i, 0, ++startId);
        }
    }

    /** Draws the activity's window into target/screens/NN-name.png. */
    public File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Closes the app: live activities are destroyed, then the services. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) activities.get(i).pause().stop().destroy();
        }
        for (ServiceController<?> controller : services.values()) controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent); // another app's or the system's screen: nothing to run here
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<?> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            for (ActivityController<?> c : activities) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
