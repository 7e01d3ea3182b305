/*
 * Chooses the screen the launch flow opens next, the guide page on the first run and the main
 * screen afterwards, and opens the privacy page when the parent class asks for it.
 */
package cn.fenvaro.tools.soundmeter.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.activity.GuidePageActivity;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity;

public class LaunchActivity extends AbstractLaunchActivity {

    @Override
    protected Class getTargetActivity() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The guide page is shown only once, on the first launch.
        if (sharedPreferences.getBoolean("is_show_guide_page", true)) {
            // The flag is cleared before the guide is returned, so the next launch goes to
            // MainActivity even if the guide is left early; apply() writes the change
            // asynchronously.
            sharedPreferences.edit().putBoolean("is_show_guide_page", false).apply();
            return GuidePageActivity.class;
        }
        return MainActivity.class;
    }

    @Override
    protected void showPrivacyPolicy() {
        PrivacyActivity.start(this, "https://policy.example/privacy");
    }

}
