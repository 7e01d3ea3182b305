package warning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The loud-noise warning: threshold pref "vibrate" and the hint_mode bits it acts on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WarningHandlerTest {

    /** The members the main screen exposes to the warning, as it declares them. */
    public static class Screen extends Activity {
        public float currentDb;
        public Vibrator vibrator;
        public SoundPool soundPool;
        public boolean soundLoaded;
        public Boolean warningShown;

        public void setWarning(boolean show) {
            warningShown = show;
        }
    }

    private Screen screen;
    private WarningHandler handler;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        screen.soundPool.load(screen, R.raw.alert_sound, 1);
        screen.soundLoaded = true;
        handler = new WarningHandler(screen);
    }

    private void sample(float db, int hintMode) {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putInt("hint_mode", hintMode).apply();
        screen.currentDb = db;
        handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean soundPlayed() {
        return shadowOf(screen.soundPool).wasResourcePlayed(R.raw.alert_sound);
    }

    @Test
    public void defaultShowsOnlyTheBandFromNinetyDb() {
        sample(89.5f, 24);
        assertFalse(screen.warningShown);
        sample(90f, 24);
        assertTrue(screen.warningShown);
        assertEquals(null, screen.vibrator);
        assertFalse(soundPlayed());
    }

    @Test
    public void thresholdComesFromThePreference() {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putFloat("vibrate", 60f).apply();
        sample(65f, 24);
        assertTrue(screen.warningShown);
    }

    @Test
    public void vibrateBitVibratesWithoutTheBand() {
        sample(95f, 21);
        assertFalse(screen.warningShown);
        assertTrue(shadowOf(screen.vibrator).isVibrating());
        assertFalse(soundPlayed());
    }

    @Test
    public void soundBitPlaysOncePerIntervalAndAllBitsActTogether() {
        sample(100f, 27);
        sample(100f, 27);
        assertTrue(screen.warningShown);
        assertTrue(shadowOf(screen.vibrator).isVibrating());
        assertEquals(1, shadowOf(screen.soundPool).getResourcePlaybacks(R.raw.alert_sound).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WarningHandler.ALERT_INTERVAL_MS));
        sample(100f, 22);
        assertEquals(2, shadowOf(screen.soundPool).getResourcePlaybacks(R.raw.alert_sound).size());
    }

    @Test
    public void noneModeDoesNothing() {
        sample(110f, 0);
        assertFalse(screen.warningShown);
        assertEquals(null, screen.vibrator);
        assertFalse(soundPlayed());
    }
}
