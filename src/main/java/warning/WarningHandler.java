package warning;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import cn.fenvaro.tools.soundmeter.activity.MainActivity;

/**
 * The loud-noise warning. Each message compares the screen's current level with the threshold
 * (pref "vibrate", default 90 dB) and acts on pref "hint_mode", which is 0 for none or 20 plus
 * the bits 1 vibrate, 2 sound and 4 on-screen band (default 24: band only).
 *
 * <p>The main screen hands itself in and exposes what the warning uses as public members. The
 * vibrator is taken from the system when the screen holds none (it drops it on pause).
 */
public class WarningHandler extends Handler {
    static final int VIBRATE = 1;
    static final int SOUND = 2;
    static final int BAND = 4;
    /** Vibration and sound repeat at most this often while the level stays high. */
    static final long ALERT_INTERVAL_MS = 1000;
    private static final long VIBRATE_MS = 500;

    private final WeakReference<MainActivity> activityRef;
    private long lastAlert = -ALERT_INTERVAL_MS;

    public WarningHandler(MainActivity activity) {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<>(activity);
    }

    /** The alert bits of a hint_mode code; 0 when the code is outside 21..27. */
    static int alertBits(int hintMode) {
        return hintMode > 20 && hintMode <= 27 ? hintMode - 20 : 0;
    }

    @Override
    public void handleMessage(Message msg) {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        float threshold = prefs.getFloat("vibrate", 90f);
        int bits = alertBits(prefs.getInt("hint_mode", 24));
        boolean loud = activity.currentDb >= threshold;

        activity.setWarning(loud && (bits & BAND) != 0);
        if (!loud) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastAlert < ALERT_INTERVAL_MS || (bits & (VIBRATE | SOUND)) == 0) {
            return;
        }
        lastAlert = now;
        if ((bits & VIBRATE) != 0) {
            Vibrator vibrator = activity.vibrator;
            if (vibrator == null) {
                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                activity.vibrator = vibrator;
            }
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
        if ((bits & SOUND) != 0 && activity.soundLoaded) {
            SoundPool soundPool = activity.soundPool;
            if (soundPool != null) {
                // The screen loads only the alert sound, so it has the first sample id.
                soundPool.play(1, 1f, 1f, 0, 0, 1f);
            }
        }
    }
}
