/*
 * Runs the settings screen of the sound meter. It reads stored preferences into fields, paints
 * every view in a light or dark palette, shows the current values in switches and texts, and
 * writes each change back under the same preference key when the user taps a row. onCreate must
 * inflate the layout and bind the views before initUi, because initUi themes and fills those
 * views. Every click goes through one onClick, which tells rows apart by comparing the clicked
 * view with the bound fields. Dialogs hand their picks to lambdas whose save methods update the
 * field, the preference and the label together.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.settings.SettingsProvider;
import app.storage.AdGatedNavigator;
import app.storage.DrawableTint;
import app.storage.RecordingOccupiedHelper;

import statusbar.StatusBarHelper;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity;
import cn.fenvaro.tools.soundmeter.dialog.DbWarningDialog;
import cn.fenvaro.tools.soundmeter.dialog.RecordFormatDialog;
import cn.fenvaro.tools.soundmeter.dialog.WarningMethodDialog;

import ads.AdFreeChecker;
import app.storage.DeviceUtils;
import promotion.AppUtils;
import promotion.PromotionHelper;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

public class SettingActivity extends BaseActivity {

    private LinearLayout saveAudioLayout,keepScreenOnLayout, enableWarningLayout,viewRecordsLayout, warningDbLayout, warningMethodLayout,formatLayout;
    private TextView saveAudioText,saveAudioIntroText,maxRecordingTimeText, keepScreenOnText, keepScreenOnIntroText, enableWarningText, enableWarningIntroText, viewRecordsAfterSavingText,privacyPolicyText,checkUpdateText,backupAndRestoreText,feedbackText,rateForUsText,formatText,formatDesText, viewRecordsAfterSavingSubText, warningDbValueText, warningMethodText, warningMethodDesText,warningDbTitleText,warningDbSubText;
    private SwitchCompat keepScreenOnSwitch, enableWarningSwitch,viewRecordsSwitch,saveAudioSwitch;
    /**
     * In-memory copies of preference values: loadPreferences fills them, and each click handler
     * flips or replaces one and writes it straight back, so field and stored value stay in step.
     * isLight picks the palette for applyTheme, updateWarningViews, the dialogs and the feedback
     * screen.
     */
    private boolean screenOn, warningEnabled, vibrateEnabled, voiceEnabled, viewRecordsAfterSaving, isLight ,mediaOn;
    /**
     * Stored as a float under "vibrate" with default 90, but the threshold dialog works in whole
     * numbers: showDbWarningDialog truncates it with an int cast, and setVibrateThreshold widens
     * the picked int back to float before storing it.
     */
    private float vibrateThreshold;
    /**
     * Warning method code; updateHintModeText maps 21 to 27 onto description strings, and 24 is
     * both the stored default and the value picked when neither vibrate nor voice is set.
     */
    private int hintMode;
    private String recordFormat;
    private Toolbar toolbar;
    private ScrollView contentScroll;
    private GiftSwitchView giftView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before bindViews, because findViewById finds
        // nothing without it, and initUi dereferences every bound view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_setting);
        bindViews();
        initUi();
    }

    private void initUi() {
        // The counter under "show_banner_number" makes visits alternate between the two ad calls.
        // From 0, the first visit stores 1 and calls loadBannerAd; the next visit sees 1, stores 0
        // and calls loadAdWithLifecycle. Any value other than 1, say 5, takes the else branch and
        // is simply incremented.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadAdWithLifecycle();
        } else {
            preferences.edit().putInt("show_banner_number", showBannerNumber + 1).apply();
            loadBannerAd();
        }
        // loadPreferences must run first, since applyTheme reads isLight and refreshValues and
        // updateWarningViews read the other fields.
        loadPreferences();
        applyTheme();
        setupToolbar();
        refreshValues();
        updateWarningViews(warningEnabled);
        // The activity itself is the listener for every clickable row; onClick tells them apart by
        // reference equality.
        saveAudioLayout.setOnClickListener(this);
        keepScreenOnLayout.setOnClickListener(this);
        enableWarningLayout.setOnClickListener(this);
        warningDbLayout.setOnClickListener(this);
        warningMethodLayout.setOnClickListener(this);
        viewRecordsLayout.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        checkUpdateText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        backupAndRestoreText.setOnClickListener(this);
        rateForUsText.setOnClickListener(this);
        formatLayout.setOnClickListener(this);
    }

    private void loadPreferences() {
        screenOn = preferences.getBoolean("isScreenOn", true);
        mediaOn = preferences.getBoolean("isMedia", false);
        warningEnabled = preferences.getBoolean("isEnableWarning", true);
        vibrateEnabled = preferences.getBoolean("isEnableVibrate", false);
        voiceEnabled = preferences.getBoolean("isEnableVoice", false);
        vibrateThreshold = preferences.getFloat("vibrate", 90);
        hintMode = preferences.getInt("hint_mode", 24);
        // One-time migration from the older vibrate and voice booleans. The flag defaults to true,
        // so on the first run hintMode is derived from them: both set gives 27, vibrate only 25,
        // voice only 26, neither 24. The value read from "hint_mode" just above is then
        // overwritten. Clearing the flag makes later runs use the stored hint_mode as is.
        boolean isFirstSetNewHintMode = preferences.getBoolean("is_reset_hint_mode", true);
        recordFormat = preferences.getString("record_format", "amr");
        if (isFirstSetNewHintMode) {
            if(vibrateEnabled){
                if(voiceEnabled){
                    hintMode = 27;
                }else{
                    hintMode = 25;
                }
            }else{
                if(voiceEnabled){
                    hintMode = 26;
                }else{
                    hintMode = 24;
                }
            }
            // Two separate edits, each applied asynchronously; the in-memory hintMode is already
            // updated, so the rest of this screen does not wait on them.
            preferences.edit().putBoolean("is_reset_hint_mode", false).apply();
            preferences.edit().putInt("hint_mode", hintMode).apply();
        }
        viewRecordsAfterSaving = preferences.getBoolean("isViewRecordsAfterSaving", true);
        isLight = preferences.getBoolean("isLight", true);
    }

    private void refreshValues() {
        // Drops the fractional part by cutting at the dot rather than rounding: 90.0f becomes "90"
        // and 85.7f becomes "85".
        String db = String.valueOf(vibrateThreshold);
        if (db.contains(".")){
            db = db.substring(0,db.indexOf("."));
        }
        warningDbValueText.setText(db + "dB");
        // The intro text under the save-audio row shows the absolute path of the app's external
        // files directory named "sound_meter".
        String saveAudioAddress = getExternalFilesDir("sound_meter").getAbsolutePath();
        saveAudioIntroText.setText(saveAudioAddress);
        updateHintModeText();
        updateFormatText(recordFormat);
        // Switches only mirror the fields; state changes come from clicks on the enclosing rows in
        // onClick.
        keepScreenOnSwitch.setChecked(screenOn);
        saveAudioSwitch.setChecked(mediaOn);
        enableWarningSwitch.setChecked(warningEnabled);
        viewRecordsSwitch.setChecked(viewRecordsAfterSaving);
    }

    private void bindViews() {
        contentScroll = findViewById(R.id.setting_scrollv_contain);
        saveAudioLayout = findViewById(R.id.setting_ll_save_audio_files);
        saveAudioSwitch = findViewById(R.id.setting_sw_save_audio_files);
        saveAudioText = findViewById(R.id.setting_tv_save_audio_files);
        saveAudioIntroText = findViewById(R.id.setting_tv_save_audio_files_intro);
        maxRecordingTimeText = findViewById(R.id.setting_tv_max_recording_time);
        keepScreenOnLayout = findViewById(R.id.setting_ll_keep_screen_on);
        keepScreenOnSwitch = findViewById(R.id.setting_sw_keep_screen_on);
        keepScreenOnText = findViewById(R.id.setting_tv_keep_screen_on);
        keepScreenOnIntroText = findViewById(R.id.setting_tv_keep_screen_on_intro);
        enableWarningLayout = findViewById(R.id.setting_ll_enable_warning);
        enableWarningSwitch = findViewById(R.id.setting_sw_enable_warning);
        enableWarningText = findViewById(R.id.setting_tv_enable_warning);
        enableWarningIntroText = findViewById(R.id.setting_tv_enable_warning_intro);
        warningDbLayout = findViewById(R.id.setting_ll_warning_db_value);
        warningDbValueText = findViewById(R.id.setting_tv_warning_db_value);
        warningDbTitleText =  findViewById(R.id.setting_tv_warning_db_value_title);
        warningDbSubText = findViewById(R.id.setting_tv_warning_db_value_title_sub);
        warningMethodLayout = findViewById(R.id.setting_ll_warning_method);
        warningMethodText = findViewById(R.id.setting_tv_warning_method);
        warningMethodDesText = findViewById(R.id.setting_tv_warning_method_des);
        viewRecordsLayout = findViewById(R.id.setting_ll_view_records_after_saving);
        viewRecordsSwitch = findViewById(R.id.setting_sw_view_records_after_saving);
        viewRecordsAfterSavingText = findViewById(R.id.setting_tv_view_records_after_saving);
        viewRecordsAfterSavingSubText = findViewById(R.id.setting_tv_view_records_after_saving_sub);
        backupAndRestoreText = findViewById(R.id.setting_tv_backup_and_restore);
        formatLayout = findViewById(R.id.setting_ll_format);
        formatText = findViewById(R.id.setting_tv_format);
        formatDesText = findViewById(R.id.setting_tv_format_des);
        privacyPolicyText = findViewById(R.id.setting_tv_privacy_policy);
        checkUpdateText = findViewById(R.id.setting_tv_check_update);
        feedbackText = findViewById(R.id.setting_tv_feedback);
        rateForUsText = findViewById(R.id.setting_tv_rate_for_us);
        toolbar = findViewById(R.id.toolbar);
        adFrame = findViewById(R.id.fl_google_ad);
    }

    /**
     * view click events
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Each toggle row follows the same three steps: flip the field, persist it, then mirror it
        // in the switch.
        if (v == keepScreenOnLayout) {
            screenOn = !screenOn;
            preferences.edit().putBoolean("isScreenOn", screenOn).apply();
            keepScreenOnSwitch.setChecked(screenOn);
        }else if(v == saveAudioLayout){
            mediaOn = !mediaOn;
            preferences.edit().putBoolean("isMedia", mediaOn).apply();
            saveAudioSwitch.setChecked(mediaOn);
        }
        else if (v == warningDbLayout) {
            showDbWarningDialog();
        }else if (v == formatLayout) {
            showRecordFormatDialog();
        } else if (v == privacyPolicyText) {
            PrivacyActivity.start(this,"https://policy.example/privacy");
        } else if (v == rateForUsText) {
            AppUtils.rateApp(this);
        } else if (v == backupAndRestoreText) {
            Intent i = new Intent(this, BackupsActivity.class);
            // The backup screen is launched through AdGatedNavigator with the prepared intent
            // rather than started directly.
            AdGatedNavigator.startActivityWithAd(this, i);
        } else if (v == checkUpdateText) {
            AppUtils.checkUpdate(this);
        } else if (v == feedbackText) {
            //Feedback
            FeedbackActivity.start(this,isLight ? 1 : 2);
        } else if (v == viewRecordsLayout) {
            viewRecordsAfterSaving = !viewRecordsAfterSaving;
            preferences.edit().putBoolean("isViewRecordsAfterSaving", viewRecordsAfterSaving).apply();
            viewRecordsSwitch.setChecked(viewRecordsAfterSaving);
        } else if (v == enableWarningLayout) {
            // Before the warning switch flips either way, vibrate is forced on and stored if
            // neither vibrate nor voice is set, so the two booleans are never both false after
            // this row is tapped. hintMode is not touched here.
            if (!vibrateEnabled && !voiceEnabled) {
                vibrateEnabled = true;
                preferences.edit().putBoolean("isEnableVibrate", vibrateEnabled).apply();
            }
            warningEnabled = !warningEnabled;
            enableWarningSwitch.setChecked(warningEnabled);
            preferences.edit().putBoolean("isEnableWarning", warningEnabled).apply();
            // Enables or disables the threshold and method rows and dims their texts to match the
            // new state.
            updateWarningViews(warningEnabled);
        } else if (v == warningMethodLayout) {
            // The dialog opens preselected with the current hintMode. The listener is attached
            // after show(), and a chosen mode flows into saveHintMode.
            WarningMethodDialog hintModeDialog = new WarningMethodDialog(SettingActivity.this, isLight,hintMode);
            hintModeDialog.show();
            hintModeDialog.setListener(mode -> saveHintMode(mode));
        }
    }

    /**
     * Updates field, label and preference together, then confirms with a short toast.
     */
    private void saveHintMode(int mode) {
        hintMode = mode;
        updateHintModeText();
        preferences.edit().putInt("hint_mode", hintMode).apply();
        Toast.makeText(this, getString(R.string.save_successfully), Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a View only so it fits the toolbar's navigation click listener as a method reference.
     */
    private void navigateBack(View v) {
        onBackPressed();
    }

    private void saveRecordFormat(String format) {
        recordFormat = format;
        preferences.edit().putString("record_format", recordFormat).apply();
        updateFormatText(format);
    }

    /**
     * The picked int becomes the new float threshold, and the label is rebuilt from the int plus
     * the db string resource, so no fraction is shown, e.g. 95 shows as 95 followed by that
     * suffix.
     */
    private void setVibrateThreshold(final int value) {
        vibrateThreshold = value;
        preferences.edit().putFloat("vibrate", vibrateThreshold).apply();
        warningDbValueText.setText(value + getResources().getString(R.string.db));
    }

    /**
     * Only "amr" and "mp3" are matched; any other stored value, including an unknown one, is
     * labelled "3gpp".
     */
    private void updateFormatText(String format) {
        if(format.equals("amr")){
            formatDesText.setText("amr");
        }else if (format.equals("mp3")){
            formatDesText.setText("mp3");
        }else {
            formatDesText.setText("3gpp");
        }
    }

    /**
     * A disabled row ignores clicks, and its texts switch to the palette's description color.
     * Light mode moves between light_text_color and light_des_text_color, dark mode between white
     * and dark_des_text_color; the sub text drops to the shared disable color in both.
     */
    private void updateWarningViews(boolean enable) {
        warningDbLayout.setEnabled(enable);
        warningMethodLayout.setEnabled(enable);
        if (isLight) {
            warningDbTitleText.setTextColor(ContextCompat.getColor(this,enable ? R.color.light_text_color : R.color.light_des_text_color));
            warningDbSubText.setTextColor(ContextCompat.getColor(this,enable ? R.color.light_des_text_color : R.color.setting_sub_white_text_disable_color));
            warningDbValueText.setTextColor(ContextCompat.getColor(this,enable ? R.color.light_text_color : R.color.light_des_text_color));
            warningMethodText.setTextColor(ContextCompat.getColor(this,enable ? R.color.light_text_color : R.color.light_des_text_color));
            warningMethodDesText.setTextColor(ContextCompat.getColor(this,enable ? R.color.light_text_color : R.color.light_des_text_color));
        } else {
            warningDbTitleText.setTextColor(ContextCompat.getColor(this,enable ? R.color.white : R.color.dark_des_text_color));
            warningDbSubText.setTextColor(ContextCompat.getColor(this,enable ? R.color.dark_des_text_color : R.color.setting_sub_white_text_disable_color));
            warningDbValueText.setTextColor(ContextCompat.getColor(this,enable ? R.color.white : R.color.dark_des_text_color));
            warningMethodText.setTextColor(ContextCompat.getColor(this,enable ? R.color.white : R.color.dark_des_text_color));
            warningMethodDesText.setTextColor(ContextCompat.getColor(this,enable ? R.color.white : R.color.dark_des_text_color));
        }
    }

    /**
     * Colors the system bars, toolbar, scroll background and every static label for the palette
     * chosen by isLight. Status texts that depend on warning state are left to updateWarningViews.
     */
    private void applyTheme() {
        if (isLight) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.light_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            // setSystemUiVisibility replaces the whole flag set, so light mode asks for dark icons
            // on both bars, while the dark branch sets layout flags that leave the light-icon
            // flags cleared.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            toolbar.setTitleTextColor(Color.BLACK);
            Drawable navigationDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_back, null);
            // The back arrow drawable is tinted to match the title color, because the drawable
            // itself carries one fixed color.
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(navigationDrawable, getResources().getColor(R.color.light_text_color)));
            toolbar.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            contentScroll.setBackgroundResource(R.color.light_background_content);
            saveAudioText.setTextColor(getResources().getColor(R.color.light_text_color));
            keepScreenOnText.setTextColor(getResources().getColor(R.color.light_text_color));
            enableWarningText.setTextColor(getResources().getColor(R.color.light_text_color));
            viewRecordsAfterSavingText.setTextColor(getResources().getColor(R.color.light_text_color));
            privacyPolicyText.setTextColor(getResources().getColor(R.color.light_text_color));
            checkUpdateText.setTextColor(getResources().getColor(R.color.light_text_color));
            feedbackText.setTextColor(getResources().getColor(R.color.light_text_color));
            backupAndRestoreText.setTextColor(getResources().getColor(R.color.light_text_color));
            rateForUsText.setTextColor(getResources().getColor(R.color.light_text_color));
            formatText.setTextColor(getResources().getColor(R.color.light_text_color));
            formatDesText.setTextColor(getResources().getColor(R.color.light_text_color));
            saveAudioIntroText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            maxRecordingTimeText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            keepScreenOnIntroText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            enableWarningIntroText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            viewRecordsAfterSavingSubText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            Drawable navigationDrawable = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_nav_back, null);
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(navigationDrawable, Color.WHITE));
            contentScroll.setBackgroundResource(R.color.dark_background_content);
            saveAudioText.setTextColor(Color.WHITE);
            keepScreenOnText.setTextColor(Color.WHITE);
            enableWarningText.setTextColor(Color.WHITE);
            viewRecordsAfterSavingText.setTextColor(Color.WHITE);
            privacyPolicyText.setTextColor(Color.WHITE);
            checkUpdateText.setTextColor(Color.WHITE);
            feedbackText.setTextColor(Color.WHITE);
            backupAndRestoreText.setTextColor(Color.WHITE);
            rateForUsText.setTextColor(Color.WHITE);
            formatText.setTextColor(Color.WHITE);
            formatDesText.setTextColor(getResources().getColor(R.color.white));
            saveAudioIntroText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            maxRecordingTimeText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            keepScreenOnIntroText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            enableWarningIntroText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            viewRecordsAfterSavingSubText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            setTheme(R.style.AppThemeDark);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, which is why getSupportActionBar can
        // be used without a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_settings));
        // The toolbar's back arrow goes through navigateBack to onBackPressed.
        toolbar.setNavigationOnClickListener(this::navigateBack);
        // Inflated without a parent so it can be handed to setupGiftMenuItem when the menu is built. It
        // is released in onDestroy.
        giftView = LayoutInflater.from(this).inflate(net.fenvaro.promotionsdk.R.layout.layout_toolbar_gift_item, null).findViewById(net.fenvaro.promotionsdk.R.id.iv_gift_cover);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gift_ad, menu);
        MenuItem itemGift = menu.findItem(R.id.menu_item_gift_ad);
        // Despite its name, this is true only when the network is available, the user is not
        // ad-free and SettingsProvider reports no restriction; any one failing hides the gift
        // item.
        boolean isNetworkConnected = DeviceUtils.isNetworkAvailable(this)&&!AdFreeChecker.isAdFree(this)&&!SettingsProvider.isRestricted();
        if (isNetworkConnected) {
            itemGift.setVisible(true);
            PromotionHelper.setupGiftMenuItem(this, itemGift, giftView);
        } else {
            itemGift.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before setupToolbar has inflated the gift
        // view.
        super.onDestroy();
        if (giftView != null) {
            giftView.release();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 21 to 27 each have a label; any other value leaves the previous description text in
     * place.
     */
    private void updateHintModeText() {
        if (hintMode == 21) {
            warningMethodDesText.setText(R.string.vibrate);
        } else if (hintMode == 22) {
            warningMethodDesText.setText(R.string.voice);
        } else if (hintMode == 24) {
            warningMethodDesText.setText(R.string.interface_hint);
        } else if (hintMode == 23) {
            warningMethodDesText.setText(R.string.vibrate_and_voice_hint);
        } else if (hintMode == 25) {
            warningMethodDesText.setText(R.string.vibrate_and_interface_hint);
        } else if (hintMode == 26) {
            warningMethodDesText.setText(R.string.voice_and_interface_hint);
        } else if (hintMode == 27) {
            warningMethodDesText.setText(R.string.vibrate_and_voice_and_interface_hint);
        }
    }

    private void showRecordFormatDialog() {
        // The dialog opens on the current format, and a pick goes to saveRecordFormat, which
        // stores it and refreshes the label.
        new RecordFormatDialog(this, isLight, recordFormat, format -> saveRecordFormat(format)).show();
    }

    private void showDbWarningDialog() {
        // The float threshold is truncated for the dialog, e.g. 90.0f opens as 90; the picked
        // value returns through setVibrateThreshold.
        new DbWarningDialog(this, isLight, (int) vibrateThreshold, threshold -> setVibrateThreshold(threshold)).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just on creation, so the recording check
        // repeats after the backup, feedback or other screens close.
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }
}
