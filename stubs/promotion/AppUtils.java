// Stand-in for the maker's promotion SDK app links: rating and update checks open this app's
// store page.
package promotion;

import android.app.Activity;

import net.fenvaro.android.xmlparser.utils.StoreUtils;

public final class AppUtils {
    private AppUtils() {
    }

    public static void rateApp(Activity activity) {
        StoreUtils.openAppPage(activity, activity.getPackageName(), "rate");
    }

    public static void checkUpdate(Activity activity) {
        StoreUtils.openAppPage(activity, activity.getPackageName(), "update");
    }
}
