/*
 * Checks BaseActivity's shared screen behaviour through Screen, a minimal subclass that builds
 * only a frame carrying the ad id and then asks for the ad load. The test drives the Robolectric
 * lifecycle to show three things: the keep-screen-on window flag follows the "isScreenOn"
 * preference on each resume, the ad frame stays childless, and the frame reference is dropped on
 * destroy.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.fenvaro.tools.soundmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Every screen on BaseActivity: keep-screen-on from the preference, an empty ad frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseActivityTest {

    public static class Screen extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, as Android needs for a theme to apply to the window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            FrameLayout ad = new FrameLayout(this);
            // This id is what makes screen.adFrame non-null after setup; any other id would fail
            // the assertNotNull below.
            ad.setId(R.id.fl_google_ad);
            root.addView(ad);
            setContentView(root);
            // Called only after setContentView, so the frame with the ad id is already in the view
            // tree.
            loadAdWithLifecycle();
        }
    }

    private static boolean keepsScreenOn(Screen screen) {
        // A bit test on the window flags: any nonzero result means FLAG_KEEP_SCREEN_ON is set.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenStaysOnByPreferenceAndTheAdFrameStaysEmpty() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertTrue(keepsScreenOn(screen));
        assertNotNull(screen.adFrame);
        assertEquals(0, screen.adFrame.getChildCount());

        screen.preferences.edit().putBoolean("isScreenOn", false).apply();
        // The flag changes on this pause/resume cycle without rebuilding the screen, so the
        // preference is read again on resume.
        controller.pause().resume();
        assertFalse(keepsScreenOn(screen));

        controller.pause().stop().destroy();
        assertNull(screen.adFrame);
    }
}
