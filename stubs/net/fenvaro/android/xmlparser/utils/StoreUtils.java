// Stand-in for the maker's SDK store helper: opens an app's store page with ACTION_VIEW.
package net.fenvaro.android.xmlparser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class StoreUtils {
    private StoreUtils() {
    }

    /** The store app's page for packageName, or the same page on the web when no store app. */
    public static void openAppPage(Context context, String packageName, String campaign) {
        String query = "details?id=" + Uri.encode(packageName) + "&referrer=" + Uri.encode("utm_campaign=" + campaign);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + query));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }
}
