/*
 * Holds CIE standard-illuminant white points as x, y chromaticity pairs, plus the D50 white as an
 * XYZ triple, behind a single INSTANCE. Getters exist for C, D50, D60, D65 and the D50 XYZ.
 */
package colorspace;

public final class Illuminants {
    public static final Illuminants INSTANCE = new Illuminants();

    // CIE 1931 2deg
    private static final Chromaticity illuminantA = new Chromaticity(0.44757F, 0.40745F);
    private static final Chromaticity illuminantB = new Chromaticity(0.34842F, 0.35161F);
    private static final Chromaticity illuminantC = new Chromaticity(0.31006F, 0.31616F);
    private static final Chromaticity illuminantD50 = new Chromaticity(0.34567F, 0.35850F);
    private static final Chromaticity illuminantD55 = new Chromaticity(0.33242F, 0.34743F);
    private static final Chromaticity illuminantD60 = new Chromaticity(0.32168F, 0.33767F);
    private static final Chromaticity illuminantD65 = new Chromaticity(0.31271F, 0.32902F);
    private static final Chromaticity illuminantD75 = new Chromaticity(0.29902F, 0.31485F);
    private static final Chromaticity illuminantE = new Chromaticity(0.33333F, 0.33333F);

    // CIE 1931 2deg
    private static final float[] d50Xyz = {0.964212F, 1.0F, 0.825188F};

    public final Chromaticity getIlluminantC() {
        return illuminantC;
    }

    public final Chromaticity getIlluminantD50() {
        return illuminantD50;
    }

    /**
     * Returns the shared array itself, so a write through it changes the value every caller sees.
     * Its entries follow from the D50 x, y with Y set to 1: X = 0.34567 / 0.35850 ≈ 0.96421, and Z
     * = (1 − 0.34567 − 0.35850) / 0.35850 ≈ 0.82519.
     */
    public final float[] getD50Xyz() {
        return d50Xyz;
    }

    public final Chromaticity getIlluminantD60() {
        return illuminantD60;
    }

    public final Chromaticity getIlluminantD65() {
        return illuminantD65;
    }

    private Illuminants() {
    }
}
