// Stand-in for the maker's SDK feedback screen: it hands feedback to the user's mail app with
// ACTION_SENDTO instead.
package net.fenvaro.android.xmlparser.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class FeedbackActivity {
    private FeedbackActivity() {
    }

    /** theme: 1 light, 2 dark (the mail app keeps its own look). */
    public static void start(Context context, int theme) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()) + " feedback");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
