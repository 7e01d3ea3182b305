package di;

import cn.fenvaro.tools.soundmeter.app.MyApplication;

/**
 * Injects the application's members; SoundMeterBaseApplication casts its component to this.
 */
public interface MyApplicationInjector {
    void injectMyApplication(MyApplication application);
}
