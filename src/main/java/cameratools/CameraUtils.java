package cameratools;

import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CameraUtils {
    /** How far past the midpoint between two steps the angle must go before the step changes. */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private CameraUtils() {
    }

    /** A photo file name for the given time, e.g. IMG_20240131_142500.jpg. */
    public static String fileNameFor(long millis) {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis)) + ".jpg";
    }

    /** Maps a Surface.ROTATION_* value to degrees; anything else counts as 0. */
    public static int displayRotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rounds a sensor angle (0–359) to 0, 90, 180 or 270. With a known previous step (not -1) the
     * step only changes once the angle is more than 45 + hysteresis degrees away from it, so a
     * device held near a boundary does not flip back and forth.
     */
    public static int roundOrientation(int angle, int previous) {
        boolean change = true;
        if (previous != -1) {
            int dist = Math.abs(angle - previous);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (change) {
            return ((angle + 45) / 90 * 90) % 360;
        }
        return previous;
    }
}
