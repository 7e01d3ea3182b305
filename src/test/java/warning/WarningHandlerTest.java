/*
 * Tests WarningHandler through a MainActivity launched by Device, with the Microphone shadows in
 * place. The float pref "vibrate" is the threshold, 90 dB by default and inclusive, and the int
 * pref "hint_mode" selects the actions. In these cases 24 shows only the band, 21 only vibrates,
 * 20 does nothing and 27 shows the band and plays the alert sound. Once played, the sound does not
 * play again within ALERT_INTERVAL_MS.
 */
package warning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.testing.Device;
import cn.fenvaro.tools.soundmeter.testing.Microphone;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The loud-noise warning: threshold pref "vibrate" and the hint_mode bits it acts on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Microphone.Retriever.class})
public class WarningHandlerTest {
    private Device device;
    private MainActivity main;
    private WarningHandler handler;

    // Launches MainActivity through Device with the given peak for the microphone.
    private void open(int peak) throws Exception {
        device = Device.returningUser(peak);
        main = (MainActivity) device.launch();
    }

    @After
    public void close() {
        // Runs after every test; each test calls open, directly or through sample, so device is
        // set.
        device.close();
    }

    private boolean bandShown() {
        return main.findViewById(R.id.ll_record_warning).getVisibility() == View.VISIBLE;
    }

    /** A silent microphone gives no samples, so only the level set here reaches the warning. */
    private void sample(float db, int hintMode) throws Exception {
        // One activity and handler per test; later calls only change the mode and the level.
        if (handler == null) {
            open(0);
            main.soundLoaded = true;
            handler = new WarningHandler(main);
        }
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("hint_mode", hintMode).apply();
        main.currentDb = db;
        // The message is handled on the main looper; idling it runs the check before the
        // assertions.
        handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int soundsPlayed() {
        return shadowOf(main.soundPool).getResourcePlaybacks(R.raw.alert_sound).size();
    }

    @Test
    public void loudInputShowsTheBandUnlessTheThresholdIsAboveIt() throws Exception {
        // A peak of 30000 yields a level of at least 90 dB after 1500 ms of readings.
        open(30000);
        device.pump(1500);
        assertTrue(main.currentDb >= 90);
        assertTrue(bandShown());
        // A threshold of 130 is above the input level, so the band hides on the next readings.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putFloat("vibrate", 130f).apply();
        device.pump(400);
        assertFalse(bandShown());
    }

    @Test
    public void defaultShowsOnlyTheBandFromNinetyDb() throws Exception {
        // 89.5 is below the 90 threshold; 90 itself shows the band.
        sample(89.5f, 24);
        assertFalse(bandShown());
        sample(90f, 24);
        assertTrue(bandShown());
        // With 24 no vibrator is ever obtained and no sound plays.
        assertNull(main.vibrator);
        assertEquals(0, soundsPlayed());
    }

    @Test
    public void vibrateAndSoundBitsActOncePerIntervalAndNoneDoesNothing() throws Exception {
        // Mode 20 does nothing even at 110 dB.
        sample(110f, 20);
        assertFalse(bandShown());
        assertNull(main.vibrator);
        sample(95f, 21);
        assertFalse(bandShown());
        assertTrue(shadowOf(main.vibrator).isVibrating());
        assertEquals(0, soundsPlayed());
        // Advances the clock by one interval so the sound may play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WarningHandler.ALERT_INTERVAL_MS));
        sample(100f, 27);
        // The second sample at 27 falls inside the interval, so only one playback is counted.
        sample(100f, 27);
        assertTrue(bandShown());
        assertEquals(1, soundsPlayed());
    }
}
