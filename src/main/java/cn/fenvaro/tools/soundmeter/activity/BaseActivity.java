/*
 * Sets up a shared base screen that every subclass inherits: it makes the status bar transparent
 * with dark icons, loads the default preferences, and offers two ways to put an ad into the
 * layout's ad frame. onCreate prepares the window and preferences, and onResume then uses those
 * preferences to keep the screen on or let it sleep. One of the two load methods records which
 * kind of ad was shown in adFullscreen, so onDestroy can call the matching release and empty the
 * frame.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ads.AdFreeChecker;

import cn.fenvaro.tools.soundmeter.R;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

import app.settings.SettingsProvider;

import storage.MeizuStatusBar;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    public SharedPreferences preferences;
    public FrameLayout adFrame;
    /**
     * Records which load method ran last, so onDestroy releases the ad with the matching helper
     * call; stays false if neither load method is called.
     */
    private boolean adFullscreen = false;

    /**
     * Uses reflection to read a static int flag from a vendor-specific window layout-params class
     * and pass it to the window's setExtraFlags; returns true only if every reflective step
     * succeeds, and false (with the stack trace printed) when the class, field or method is
     * missing.
     */
    protected boolean setMiuiDarkStatusBar(Activity activity, boolean darkText) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        boolean result = false;
        try {
            @SuppressLint("PrivateApi") Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            // The second argument is the mask and the first is the value: passing the flag sets it
            // (dark status bar text), passing 0 clears it.
            setExtraFlags.invoke(activity.getWindow(), darkText ? darkModeFlag : 0, darkModeFlag);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public void loadBannerAd(){
        adFullscreen = false; // 这里传递一个参数，如果是banner广告时传递false全屏广告传true,banner广告释放时应调用releaseSimpleBannerAd()全屏广告调用releaseBannerAd()
        // No ad is requested for ad-free users or in restricted mode; adFrame then stays null,
        // which tells onDestroy there is nothing to release.
        if(!AdFreeChecker.isAdFree(this) && !SettingsProvider.isRestricted()){
            adFrame = findViewById(R.id.fl_google_ad);
            AdsHelper.getInstance(getApplication()).showSimpleBannerAd(getApplicationContext(),adFrame);

        }
    }

    public void loadAdWithLifecycle(){
        adFullscreen = true; // 这里传递一个参数，如果是banner广告时传递false全屏广告传true,banner广告释放时应调用releaseSimpleBannerAd()全屏广告调用releaseBannerAd()
        if(!AdFreeChecker.isAdFree(this) && !SettingsProvider.isRestricted()){
            adFrame = findViewById(R.id.fl_google_ad);
            // 类型为真时加载全屏广告
            AdsHelper.getInstance(getApplication()).showBannerAd(this,adFrame);
            // Only the full banner is tied to the activity lifecycle; the simple banner path does
            // not register it.
            AdsUtils.registerLifecycle(getLifecycle(), adFrame);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The vendor hooks run only when the manufacturer string matches exactly, so on other
            // devices only the standard window setup below applies.
            if ("Xiaomi".equals(android.os.Build.MANUFACTURER)) {
                setMiuiDarkStatusBar(this, true);
            }

            if ("Meizu".equals(android.os.Build.MANUFACTURER)) {
                MeizuStatusBar.setStatusBarDarkIcon(this, true);
            }
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
            // Assigned last inside the try, so if an earlier step throws one of the caught
            // exceptions, preferences stays null; onResume checks for null and then clears
            // keep-screen-on.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release must match how the ad was shown: full banners go through releaseBannerAd and
        // simple banners through releaseSimpleBannerAd, chosen by adFullscreen.
        if (adFrame != null) {
            if(adFullscreen){
                AdsHelper.getInstance(getApplication()).releaseBannerAd(adFrame);
            }else {
                AdsHelper.getInstance(getApplication()).releaseSimpleBannerAd(adFrame);
            }

            adFrame.removeAllViews();
            adFrame = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting defaults to true, so the screen is kept on unless the user has stored false.
        if (preferences != null && preferences.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
