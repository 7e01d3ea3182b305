/*
 * Drives the settings screen through Robolectric, with each test seeding or reading the app's
 * default SharedPreferences directly. Values written before open() must appear in the rows. Clicks
 * on rows and dialog buttons must land in the preference keys that are read back. Link rows must
 * start the expected intents. The controller kept by open() lets a test move the screen through
 * pause and resume after changing a toggle.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.storage.RecordFiles;
import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity;

import net.fenvaro.android.xmlparser.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: rows from the saved prefs, toggles and dialogs saved where they are read, links. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The same default preferences file the screen uses, so commits made here are seen by the next
     * open() and the screen's writes can be read back.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<SettingActivity> controller;

    private SettingActivity open() {
        // setup() runs create, start and resume, so the rows are already filled from prefs when
        // the activity is returned.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return controller.get();
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean on(SettingActivity a, int id) {
        return ((androidx.appcompat.widget.SwitchCompat) a.findViewById(id)).isChecked();
    }

    @Test
    public void rowsShowTheSavedValuesAndTheGiftStaysHidden() {
        // commit() rather than apply(), so the values are stored before the screen reads them. The
        // threshold 85.7 must show as 85dB below, so the fraction is dropped, not rounded up.
        prefs.edit().putFloat("vibrate", 85.7f).putInt("hint_mode", 26).putBoolean("is_reset_hint_mode", false)
                .putString("record_format", "mp3").putBoolean("isScreenOn", false).putBoolean("isMedia", true)
                .putBoolean("isEnableWarning", false).putBoolean("isViewRecordsAfterSaving", false).commit();
        SettingActivity a = open();
        assertEquals("85dB", text(a, R.id.setting_tv_warning_db_value));
        // The stored hint_mode 26 must display as the voice-and-interface hint text.
        assertEquals(a.getString(R.string.voice_and_interface_hint), text(a, R.id.setting_tv_warning_method_des));
        assertEquals("mp3", text(a, R.id.setting_tv_format_des));
        assertFalse(on(a, R.id.setting_sw_keep_screen_on));
        assertTrue(on(a, R.id.setting_sw_save_audio_files));
        assertFalse(on(a, R.id.setting_sw_enable_warning));
        assertFalse(on(a, R.id.setting_sw_view_records_after_saving));
        // With isEnableWarning false, the threshold row is disabled.
        assertFalse(a.findViewById(R.id.setting_ll_warning_db_value).isEnabled());
        // The gift item is in the toolbar menu but must stay hidden.
        assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_gift_ad).isVisible());
    }

    @Test
    public void oldVibrateAndVoiceFlagsMigrateOnceToHintMode() {
        // Only the old vibrate flag is set and hint_mode is absent; after opening, hint_mode holds
        // 25, the same value the method dialog saves for vibrate in the dialog test.
        prefs.edit().putBoolean("isEnableVibrate", true).commit();
        open();
        assertEquals(25, prefs.getInt("hint_mode", 0));
        // A second open with hint_mode already 21 and the old voice flag on must leave 21 in
        // place: an existing hint_mode is not overwritten from the old flags.
        prefs.edit().putInt("hint_mode", 21).putBoolean("isEnableVoice", true).commit();
        open();
        assertEquals(21, prefs.getInt("hint_mode", 0));
    }

    @Test
    public void togglesAreSavedWhereTheyAreRead() {
        SettingActivity a = open();
        // From the default state, one click turns keep-screen-on off. The window flag is checked
        // after pause and resume, so the test covers the flag being applied again when the screen
        // comes back, not only the switch.
        a.findViewById(R.id.setting_ll_keep_screen_on).performClick();
        controller.pause().resume();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // isMedia starts absent and one click stores true; the view-records row stores false after
        // its click.
        a.findViewById(R.id.setting_ll_save_audio_files).performClick();
        assertTrue(prefs.getBoolean("isMedia", false));
        a.findViewById(R.id.setting_ll_view_records_after_saving).performClick();
        assertFalse(prefs.getBoolean("isViewRecordsAfterSaving", true));

        // Turning the warning off disables the method row and greys the threshold text with the
        // light description colour. The second click restores both, so the toggle is covered in
        // each direction.
        a.findViewById(R.id.setting_ll_enable_warning).performClick();
        assertFalse(prefs.getBoolean("isEnableWarning", true));
        assertFalse(a.findViewById(R.id.setting_ll_warning_method).isEnabled());
        assertEquals(a.getColor(R.color.light_des_text_color),
                ((TextView) a.findViewById(R.id.setting_tv_warning_db_value)).getCurrentTextColor());
        a.findViewById(R.id.setting_ll_enable_warning).performClick();
        assertTrue(prefs.getBoolean("isEnableWarning", false));
        assertTrue(a.findViewById(R.id.setting_ll_warning_db_value).isEnabled());
        assertEquals(a.getColor(R.color.light_text_color),
                ((TextView) a.findViewById(R.id.setting_tv_warning_db_value)).getCurrentTextColor());
    }

    @Test
    public void dialogsSaveThresholdMethodAndFormat() {
        SettingActivity a = open();
        // In the threshold dialog, setting the seek bar to 75 and pressing save stores 75.0 under
        // the key vibrate and shows 75 followed by the db string. That key holds the dB threshold.
        a.findViewById(R.id.setting_ll_warning_db_value).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.warning_db_value_dialog_seekbar)).setProgress(75);
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_db_value_dialog_tv_save).performClick();
        assertEquals(75f, prefs.getFloat("vibrate", 0), 0f);
        assertEquals("75" + a.getString(R.string.db), text(a, R.id.setting_tv_warning_db_value));

        a.findViewById(R.id.setting_ll_warning_method).performClick();
        // Choosing vibrate and saving stores hint_mode 25, updates the description and raises the
        // save toast. The button is found by the same save id used in the threshold dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning_method_ll_vibrate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_db_value_dialog_tv_save).performClick();
        assertEquals(25, prefs.getInt("hint_mode", 0));
        assertEquals(a.getString(R.string.vibrate_and_interface_hint), text(a, R.id.setting_tv_warning_method_des));
        assertEquals(a.getString(R.string.save_successfully), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.setting_ll_format).performClick();
        // Picking 3gpp and OK must reach the preference RecordFiles reads for the extension of new
        // recordings, giving .3gpp, while the row shows the name without a dot.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_3gpp).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(".3gpp", RecordFiles.getRecordExtension(prefs));
        assertEquals("3gpp", text(a, R.id.setting_tv_format_des));
    }

    @Test
    public void linksOpenPrivacyStoreFeedbackAndBackups() {
        SettingActivity a = open();
        // The privacy row opens PrivacyActivity. When that is created with the same intent, it
        // must itself start MainlandPrivacyActivity.
        a.findViewById(R.id.setting_tv_privacy_policy).performClick();
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyActivity policy = Robolectric.buildActivity(PrivacyActivity.class, privacy).create().get();
        assertEquals(MainlandPrivacyActivity.class.getName(),
                shadowOf(policy).getNextStartedActivity().getComponent().getClassName());

        // Rate and check-update both open a VIEW intent whose data names this app's package id.
        for (int id : new int[] {R.id.setting_tv_rate_for_us, R.id.setting_tv_check_update}) {
            a.findViewById(id).performClick();
            Intent store = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getDataString(), store.getDataString().contains("id=" + a.getPackageName()));
        }
        a.findViewById(R.id.setting_tv_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.setting_tv_backup_and_restore).performClick();
        assertEquals(BackupsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The navigation button is found by type among the toolbar's children rather than by id;
        // clicking it must finish the screen.
        for (int i = 0; i < ((Toolbar) a.findViewById(R.id.toolbar)).getChildCount(); i++) {
            if (((Toolbar) a.findViewById(R.id.toolbar)).getChildAt(i) instanceof android.widget.ImageButton) {
                ((Toolbar) a.findViewById(R.id.toolbar)).getChildAt(i).performClick();
            }
        }
        assertTrue(a.isFinishing());
    }
}
