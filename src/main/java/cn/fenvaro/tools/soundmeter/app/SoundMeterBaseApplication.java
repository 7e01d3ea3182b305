/*
 * Holds the application's injection component and injects the application once, at the start of
 * onCreate, before the parent class runs its own setup. The component is built through a supplier
 * that wraps this application in an ApplicationContextModule.
 */
package cn.fenvaro.tools.soundmeter.app;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import di.MyApplicationInjector;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

abstract class SoundMeterBaseApplication extends AbstractApplication implements GeneratedComponentManager {

    /**
     * Guards against a second injection when onCreate or injectIfNecessary is called again.
     */
    private boolean injected = false;

    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            return DaggerAppComponent
                    .builder()
                    .applicationModule(new ApplicationContextModule(SoundMeterBaseApplication.this))
                    .build();
        }
    });

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        injectIfNecessary();
        super.onCreate();
    }

    public final ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    protected void injectIfNecessary() {
        if (!injected) {
            injected = true;
            ((MyApplicationInjector) generatedComponent()).injectMyApplication((MyApplication) UnsafeCasts.unsafeCast(this));
        }
    }
}
