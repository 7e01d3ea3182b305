// Stand-in for the maker's SDK screen helper: whether the display has a cutout (notch).
package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
