/*
 * Stores two float coordinates, each final and set only by the constructor.
 */
package colorspace;

/**
 * A CIE 1931 x,y chromaticity.
 */
public final class Chromaticity {
    private final float x;
    private final float y;

    public Chromaticity(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
