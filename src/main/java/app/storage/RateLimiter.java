/*
 * Shared static click guard. isWithinInterval returns true while less than intervalMillis has
 * passed since the last accepted call; otherwise it records the current time and returns false.
 * The first call is never blocked.
 */
package app.storage;

public abstract class RateLimiter {
    private static long lastTriggerTime = 0;
    private static long defaultIntervalMillis = 300;

    public static boolean isWithinDefaultInterval() {
        return isWithinInterval(defaultIntervalMillis);
    }

    public static boolean isWithinInterval(long intervalMillis) {
        long currentTime = System.currentTimeMillis();
        if (lastTriggerTime > 0 && currentTime - lastTriggerTime < intervalMillis) {
            return true;
        }
        lastTriggerTime = currentTime;
        return false;
    }
}
