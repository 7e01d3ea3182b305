// Stand-in for the maker's SDK privacy-policy page (net.fenvaro.android.xmlparser): there is no
// network for the policy URL, so it shows the app's own offline policy page instead.
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PrivacyActivity extends Activity {
    public static final String EXTRA_URL = "url";
    static final String OFFLINE_PAGE = "cn.fenvaro.tools.soundmeter.activity.MainlandPrivacyActivity";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent offline = new Intent();
        offline.setClassName(this, OFFLINE_PAGE);
        offline.putExtra(EXTRA_URL, getIntent().getStringExtra(EXTRA_URL));
        startActivity(offline);
        finish();
    }
}
