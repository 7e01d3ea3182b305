package cn.fenvaro.tools.soundmeter.app;

import android.app.Activity;

import di.AppActivityComponent;

/**
 * Hilt's activity-component builder, narrowed to the app's activity component.
 */
public interface ActivityComponentBuilder extends dagger.hilt.android.internal.builders.ActivityComponentBuilder {
    @Override
    ActivityComponentBuilder activity(Activity activity);

    @Override
    AppActivityComponent build();
}
