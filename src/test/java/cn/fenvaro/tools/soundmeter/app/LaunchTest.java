/*
 * Launches the app as the launcher icon does, on a fixed small screen with native graphics and the
 * Microphone shadows. The first test walks the four guide pages, then checks that a second launch
 * skips the guide. The second test runs the AppStart start command and checks the screenshot it
 * saves for the measuring screen.
 */
package cn.fenvaro.tools.soundmeter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.activity.GuidePageActivity;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.testing.AppStart;
import cn.fenvaro.tools.soundmeter.testing.Device;
import cn.fenvaro.tools.soundmeter.testing.Microphone;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The launcher icon: the first-run guide once, the measuring screen afterwards; the start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Microphone.class, Microphone.Retriever.class})
public class LaunchTest {

    @Test
    public void firstLaunchShowsTheFourPageGuideThenTheMeasuringScreen() throws Exception {
        // The shadowed microphone is fed a WAV file written under target, and RECORD_AUDIO is
        // granted so no permission prompt blocks the measuring screen.
        Microphone.feed(Microphone.writeWav(new File("target/silence.wav"), 0));
        Device device = new Device();
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity guide = device.launch();
        assertTrue(guide instanceof GuidePageActivity);
        ViewPager pages = guide.findViewById(R.id.guide_page_vp);
        View next = guide.findViewById(R.id.guide_page_tv_next);
        // The guide starts at page 0, so three clicks reach pages 1 to 3, and the fourth click
        // leaves the guide for MainActivity.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertEquals(page, pages.getCurrentItem());
        }
        next.performClick();
        assertTrue(device.follow() instanceof MainActivity);
        assertTrue(guide.isFinishing());
        assertTrue(device.launch() instanceof MainActivity);
        device.close();
    }

    @Test
    public void startCommandReachesTheMeasuringScreenAndSavesEachScreen() throws Exception {
        // The seconds property is set only around start() and cleared right after, so later tests
        // do not see it.
        System.setProperty("seconds", "1");
        new AppStart().start();
        System.clearProperty("seconds");
        String[] screens = new File("target/screens").list();
        assertTrue(Arrays.toString(screens), Arrays.asList(screens).contains("06-MainActivity.png"));
    }
}
