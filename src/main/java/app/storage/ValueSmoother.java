/*
 * Keeps one shared smoothed reading in static fields, starting at 40, that each updateSmoothed
 * call moves toward its input and publishes in smoothedValue.
 */
package app.storage;

public abstract class ValueSmoother {
    private static float value = 40.0F;
    private static float velocity = 0.0F;
    public static float smoothedValue = 40.0F;
    private static float minStep = 0.5F;

    // moves toward the input by at least minStep, damped by a factor of 0.6
    public static void updateSmoothed(float input) {
        float diff;
        // From 40, input 50 gives velocity 10 and value 46; input 40.2 forces a 0.5 step and
        // overshoots to 40.3; an input equal to value takes the lower branch and drops it by 0.3.
        if (input > value) {
            diff = input - value;
            if (diff > minStep) {
                velocity = diff;
            } else {
                velocity = minStep;
            }
        } else {
            diff = value - input;
            if (diff > minStep) {
                velocity = input - value;
            } else {
                velocity = -minStep;
            }
        }
        value += 0.6F * velocity;
        smoothedValue = value;
    }
}
