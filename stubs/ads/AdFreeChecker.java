// Stand-in for the maker's purchase/ad-free check. It answers "not purchased" unless a test's own
// call sets it through setAdFree.
package ads;

import android.content.Context;

public final class AdFreeChecker {
    private static boolean adFree;

    private AdFreeChecker() {
    }

    public static boolean isAdFree(Context context) {
        return adFree;
    }

    /** For tests only: what isAdFree answers from now on. */
    public static void setAdFree(boolean value) {
        adFree = value;
    }
}
