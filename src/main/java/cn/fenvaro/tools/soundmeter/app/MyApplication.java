/*
 * Application class that supplies fixed configuration values through AppConfig and publishes
 * itself as a static Context. On creation it runs the shared app initializer and the dialog
 * library, after the parent class has done its injection and setup.
 */
package cn.fenvaro.tools.soundmeter.app;

import android.content.Context;

import appconfig.AppConfig;

import appinfo.AppInfo;

import com.kongzue.dialogx.DialogX;

import contexthelper.BaseContextHelper;

import initializer.AppInitializer;

import java.util.ArrayList;
import java.util.List;

import app.settings.SettingsProvider;

public class MyApplication extends SoundMeterBaseApplication implements AppConfig {
    /**
     * Stays null until onCreate has run, so any code reached from super.onCreate() still sees
     * null.
     */
    private static Context instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The base context, not this application object, is handed to the helper, and this happens
        // before onCreate.
        BaseContextHelper.attach(base);
    }

    @Override
    public String getAppTag() {
        return "SoundMeter1";
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return "https://privacy.example/text/SoundMeter1.txt";
    }

    @Override
    public boolean isCloudEnabled() {
        return false;
    }

    @Override
    public AppInfo getAppInfo() {
        return new AppInfo("soundmeter.noisedetector",
                "support@mail.example");
    }

    @Override
    public int getDefaultIndex() {
        return 0;
    }

    @Override
    public int getMaxRetries() {
        return 3;
    }

    @Override
    public List getExtraModules() {
        List modules = new ArrayList<>();

        // When restricted, the list is returned empty; otherwise it holds the primary provider
        // followed by the secondary provider, in that order.
        if (!SettingsProvider.isRestricted()) {
            modules.add(SettingsProvider.getPrimaryProvider());
            modules.add(SettingsProvider.getSecondaryProvider());
        }
        return modules;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The initializer and DialogX both run after instance is set, so getInstance() already
        // returns this application while they run.
        AppInitializer.INSTANCE.init(this);
        DialogX.init(this);
    }


}
