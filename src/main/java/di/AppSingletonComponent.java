package di;

import cn.fenvaro.tools.soundmeter.app.ActivityRetainedComponentBuilder;

import dagger.hilt.components.SingletonComponent;

/**
 * The application-wide component: injects the application and creates activity-retained
 * components.
 */
public abstract class AppSingletonComponent implements SingletonComponent, MyApplicationInjector {
    public abstract ActivityRetainedComponentBuilder activityRetainedComponentBuilder();
}
