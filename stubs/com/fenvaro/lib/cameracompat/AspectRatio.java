// Stand-in for the camera device library's aspect ratio type (com.fenvaro.lib.cameracompat).
package com.fenvaro.lib.cameracompat;

import java.util.HashMap;
import java.util.Map;

/**
 * A width:height ratio reduced by the greatest common divisor. {@link #of} hands back one shared
 * instance per ratio, so ratios compare with == and serve as map keys.
 */
public final class AspectRatio {
    private static final Map<Long, AspectRatio> CACHE = new HashMap<>();

    public static final AspectRatio FourThree = of(4, 3);
    public static final AspectRatio SixteenNine = of(16, 9);

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static synchronized AspectRatio of(int width, int height) {
        int g = gcd(width, height);
        int x = g == 0 ? width : width / g;
        int y = g == 0 ? height : height / g;
        long key = ((long) x << 32) | (y & 0xffffffffL);
        AspectRatio ratio = CACHE.get(key);
        if (ratio == null) {
            ratio = new AspectRatio(x, y);
            CACHE.put(key, ratio);
        }
        return ratio;
    }

    private static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
