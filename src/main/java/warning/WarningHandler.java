package warning;

import android.app.Activity;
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
import java.lang.reflect.Field;

/**
 * The loud-noise warning. Each message compares the screen's current level with the threshold
 * (pref "vibrate", default 90 dB) and acts on pref "hint_mode", which is 0 for none or 20 plus
 * the bits 1 vibrate, 2 sound and 4 on-screen band (default 24: band only).
 *
 * <p>The screen hands itself in and exposes what the warning uses as public members:
 * {@code currentDb}, {@code setWarning(boolean)}, {@code vibrator}, {@code soundPool} and
 * {@code soundLoaded}. They are reached by name, so this class does not depend on the screen's
 * type. The vibrator is taken from the system when the screen holds none (it drops it on pause).
 */
public class WarningHandler extends Handler {
    static final int VIBRATE = 1;
    static final int SOUND = 2;
    static final int BAND = 4;
    /** Vibration and sound repeat at most this often while the level stays high. */
    static final long ALERT_INTERVAL_MS = 1000;
    private static final long VIBRATE_MS = 500;

    private final WeakReference<Activity> activityRef;
    private long lastAlert = -ALERT_INTERVAL_MS;

    public WarningHandler(Activity activity) {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<>(activity);
    }

    /** The alert bits of a hint_mode code; 0 when the code is outside 21..27. */
    static int alertBits(int hintMode) {
        return hintMode > 20 && hintMode <= 27 ? hintMode - 20 : 0;
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        float threshold = prefs.getFloat("vibrate", 90f);
        int bits = alertBits(prefs.getInt("hint_mode", 24));
        boolean loud = (Float) get(activity, "currentDb") >= threshold;

        invokeSetWarning(activity, loud && (bits & BAND) != 0);
        if (!loud) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastAlert < ALERT_INTERVAL_MS || (bits & (VIBRATE | SOUND)) == 0) {
            return;
        }
        lastAlert = now;
        if ((bits & VIBRATE) != 0) {
            Vibrator vibrator = (Vibrator) get(activity, "vibrator");
            if (vibrator == null) {
                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                set(activity, "vibrator", vibrator);
            }
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
        if ((bits & SOUND) != 0 && (Boolean) get(activity, "soundLoaded")) {
            SoundPool soundPool = (SoundPool) get(activity, "soundPool");
            if (soundPool != null) {
                // The screen loads only the alert sound, so it has the first sample id.
                soundPool.play(1, 1f, 1f, 0, 0, 1f);
            }
        }
    }

    private static Object get(Activity activity, String name) {
        try {
            return field(activity, name).get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Activity activity, String name, Object value) {
        try {
            field(activity, name).set(activity, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Activity activity, String name) throws NoSuchFieldException {
        return activity.getClass().getField(name);
    }

    private static void invokeSetWarning(Activity activity, boolean show) {
        try {
            activity.getClass().getMethod("setWarning", boolean.class).invoke(activity, show);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
