// Stand-in for the maker's SDK launch screen (net.fenvaro.android.xmlparser): no splash, consent
// or app-open ad; it opens the subclass's target screen at once and closes.
package net.fenvaro.android.xmlparser.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class AbstractLaunchActivity extends Activity {

    protected abstract Class getTargetActivity();

    protected abstract void showPrivacyPolicy();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, getTargetActivity()));
        finish();
    }
}
