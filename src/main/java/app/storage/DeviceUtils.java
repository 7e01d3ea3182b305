/*
 * Small device helpers: dp-to-pixel conversion with a cached display density, screen width,
 * network availability and a right-to-left layout check.
 */
package app.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public abstract class DeviceUtils {
    /**
     * Cached display density; the negative start value marks it as not read yet.
     */
    private static float density = -1.0F;

    public static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 10 dp at density 1.75 is
        // 17.5 + 0.5 = 18 px.
        return (int) (dp * getDensity(context) + 0.5F);
    }

    private static float getDensity(Context context) {
        if (density < 0.01) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getWidth();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connMgr.getActiveNetworkInfo();
            // No active network gives null, which counts as unavailable.
            return connMgr.getActiveNetworkInfo() != null
                    && connMgr.getActiveNetworkInfo().isAvailable();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    public static boolean isRtl(Context context) {
        int appFlags = context.getApplicationInfo().flags;
        boolean appRtl = (appFlags & ApplicationInfo.FLAG_SUPPORTS_RTL) == ApplicationInfo.FLAG_SUPPORTS_RTL;
        int layoutDir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        boolean localeRtl = layoutDir == View.LAYOUT_DIRECTION_RTL;
        // True only when the app declares RTL support and the default locale also lays out right
        // to left.
        return appRtl && localeRtl;
    }
}
