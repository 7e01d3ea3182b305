/*
 * Checks that StartupHelper.requestBatteryExemption starts the system battery-optimisation request
 * only when the app is not already exempt. The exemption is toggled through Robolectric's
 * PowerManager shadow, and the started intent is checked for its action and for a "package:" URI
 * naming this app.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The battery-exemption request is made only while the app is not exempt. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartupHelperTest {

    @Test
    public void asksOnlyWhenNotYetExempt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PowerManager power = activity.getSystemService(PowerManager.class);

        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        StartupHelper.requestBatteryExemption(activity);
        // No intent is started while the app is already exempt.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), false);
        StartupHelper.requestBatteryExemption(activity);
        // Each getNextStartedActivity call consumes one started intent, so this one comes from the
        // second request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
    }
}
