package di;

import cn.fenvaro.tools.soundmeter.app.ActivityComponentBuilder;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;

/**
 * Lives across an activity's configuration changes: creates activity components and holds the
 * retained lifecycle.
 */
public abstract class AppActivityRetainedComponent implements ActivityRetainedComponent {
    public abstract ActivityComponentBuilder activityComponentBuilder();

    public abstract ActivityRetainedLifecycle getActivityRetainedLifecycle();
}
