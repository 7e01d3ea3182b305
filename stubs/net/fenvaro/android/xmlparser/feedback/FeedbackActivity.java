// Stand-in for the maker's SDK feedback screen (not available here): it hands the feedback to the
// device's mail app through a real ACTION_SENDTO intent and closes.
package net.fenvaro.android.xmlparser.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class FeedbackActivity extends Activity {

    /** theme: 1 light, 2 dark. */
    public static void start(Context context, int theme) {
        context.startActivity(new Intent(context, FeedbackActivity.class).putExtra("theme", theme));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().loadLabel(getPackageManager()) + " feedback");
        try {
            startActivity(mail);
        } catch (ActivityNotFoundException ignored) {
            // No mail app on the device: nothing to hand the feedback to.
        }
        finish();
    }
}
