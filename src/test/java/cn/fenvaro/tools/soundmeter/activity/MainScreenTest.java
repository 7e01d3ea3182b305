/*
 * Drives MainActivity under Robolectric with the Microphone shadows installed, covering live
 * metering, pause, reset, saving to history, marks, calibration, theme and navigation. open()
 * launches the activity through a fresh Device and pumps it, so recording is under way before any
 * test starts; close() disposes of the Device afterwards. Assertions read RecorderService's static
 * fields, the default SharedPreferences and HistoryDatabase as well as the views. Each helper
 * pumps after clicking, so the click's effects are in place before the next check.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.testing.Device;
import cn.fenvaro.tools.soundmeter.testing.Microphone;

import com.google.gson.Gson;

import database.HistoryDatabase;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The measuring screen's jobs, from the launcher icon with the microphone fed a loud input. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Microphone.Retriever.class})
public class MainScreenTest {
    private Device device;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void open() throws Exception {
        // The pump after launch lets the first test find state 1 without waiting on its own.
        device = Device.returningUser(30000);
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        main = (MainActivity) device.launch();
        device.pump(1200);
    }

    @After
    public void close() {
        device.close();
    }

    // Pumps 600 after the click, so dialogs, toasts and state changes it causes exist before the
    // caller asserts.
    private void tap(int id) {
        main.findViewById(id).performClick();
        device.pump(600);
    }

    private static View firstRow(RecyclerView list) {
        // A RecyclerView has no children until it is measured and laid out. Forcing an exact 720
        // by 600 pass makes it bind its visible rows, so getChildAt(0) returns the top row rather
        // than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 600);
        return list.getChildAt(0);
    }

    private List<HistoryModel> rows() {
        return HistoryDatabase.getInstance(device.app).getAllHistory();
    }

    // Presses a button of the newest androidx AlertDialog, which is the keep-audio question asked
    // by the first save.
    private void answerKeepAudio(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.pump(800);
    }

    @Test
    public void measuresLiveFromTheMicrophoneOnceTheServiceConnects() {
        assertEquals(1, RecorderService.state);
        // The level must be above 70 from the loud input. The current-level layout holds one child
        // per digit of the integer value, so 85.4 dB gives "85" and two children.
        assertTrue(main.currentDb > 70);
        assertNotEquals("00:00", ((TextView) main.findViewById(R.id.tv_record_time)).getText().toString());
        assertEquals(String.valueOf((int) main.currentDb).length(),
                ((ViewGroup) main.findViewById(R.id.ll_current_tv_layout)).getChildCount());
        assertTrue(RecorderService.minValue <= RecorderService.avgValue && RecorderService.avgValue <= RecorderService.maxValue);
        assertFalse(((TextView) main.findViewById(R.id.tv_level)).getText().toString().isEmpty());
    }

    @Test
    public void pausesResumesAndResetStartsAFreshTake() {
        // The record button toggles: the first tap gives state 2 with the recording circle hidden,
        // and the second gives state 1 with it shown again.
        tap(R.id.iv_record_btn);
        assertEquals(2, RecorderService.state);
        assertEquals(View.GONE, main.findViewById(R.id.iv_recording_circle).getVisibility());
        tap(R.id.iv_record_btn);
        assertEquals(1, RecorderService.state);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_recording_circle).getVisibility());
        // Reset keeps state 1 but starts the take over, so duration falls below this value, and no
        // history row is written.
        long before = RecorderService.duration;
        tap(R.id.iv_record_reset_btn);
        assertEquals(1, RecorderService.state);
        assertTrue(RecorderService.duration < before);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void saveAsksOnceToKeepAudioThenStoresTheRecordAndOpensIt() {
        // Saving moves the recorder to state 2 and asks whether to keep the audio; keeping it
        // leaves a non-empty file.
        tap(R.id.iv_record_save_btn);
        assertEquals(2, RecorderService.state);
        answerKeepAudio(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows().size());
        History saved = new Gson().fromJson(rows().get(0).getHistoryJson(), History.class);
        assertTrue(new File(saved.getPath()).length() > 6);
        assertTrue(saved.getDuration() > 0);
        // The detail screen receives the stored row's database id as "id".
        Intent detail = shadowOf(device.app).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(rows().get(0).getId(), detail.getIntExtra("id", -1));

        prefs.edit().putBoolean("isViewRecordsAfterSaving", false).apply();
        tap(R.id.iv_record_btn);
        device.pump(600);
        // The keep-audio question is asked only once, so this save stores a second row at once,
        // shows a toast and starts nothing.
        tap(R.id.iv_record_save_btn);
        assertEquals(2, rows().size());
        assertEquals(main.getString(R.string.save_successful_to_history), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    @Test
    public void marksAreAddedListedEditedDeletedAndSavedWithTheRecord() {
        for (String note : new String[]{"door", "bus"}) {
            tap(R.id.ll_mark_btn);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) dialog.findViewById(R.id.dialog_mark_et_mark)).setText(note);
            dialog.findViewById(R.id.dialog_mark_tv_ok).performClick();
            device.pump(1200);
        }
        tap(R.id.iv_show_mark_list);
        RecyclerView list = main.findViewById(R.id.main_mark_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        firstRow(list).findViewById(R.id.item_mark_iv_edit).performClick(); // newest first: "bus"
        // Delete confirms in a framework android.app.AlertDialog, not the androidx one, hence the
        // other cast.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_mark_tv_delete).performClick();
        device.pump(300);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump(100);
        firstRow(list).findViewById(R.id.item_mark_iv_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_mark_et_mark)).setText("door 2");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_mark_tv_ok).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        // mark_information holds two numbers, the note and an empty field for each mark, each mark
        // ended by ';'. Only "door 2" is left here.
        String marks = prefs.getString("mark_information", "");
        assertTrue(marks, marks.matches("\\d+,\\d+,door 2,;"));

        tap(R.id.iv_record_save_btn);
        answerKeepAudio(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(marks, new Gson().fromJson(rows().get(0).getHistoryJson(), History.class).getMark());
    }

    @Test
    public void calibrateStepsSavesOnOkRestoresOnCancelAndIsRefusedWhilePaused() {
        // Each click steps the offset by 1, and OK stores it under calibrateValue, so two adds
        // store start + 2.
        float start = main.calibrateOffset;
        tap(R.id.iv_calibrate_btn);
        main.findViewById(R.id.iv_calibrate_add).performClick();
        main.findViewById(R.id.iv_calibrate_add).performClick();
        tap(R.id.tv_calibrate_ok);
        assertEquals(start + 2, prefs.getFloat("calibrateValue", 0), 0);

        // Cancel restores the offset the panel opened with, undoing the subtract.
        tap(R.id.iv_calibrate_btn);
        main.findViewById(R.id.iv_calibrate_subtract).performClick();
        assertEquals(start + 1, main.calibrateOffset, 0);
        tap(R.id.tv_calibrate_cancel);
        assertEquals(start + 2, main.calibrateOffset, 0);

        tap(R.id.iv_calibrate_btn);
        View add = main.findViewById(R.id.iv_calibrate_add);
        // A long press held for 1100 ms repeats the step, raising the offset by 3 in all. The idle
        // after ACTION_UP shows that the repeating stops.
        add.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(start + 5, main.calibrateOffset, 0);

        // While paused, add is refused with a toast and the offset stays put.
        tap(R.id.iv_record_btn);
        add.performClick();
        assertEquals(start + 5, main.calibrateOffset, 0);
        assertEquals(main.getString(R.string.can_not_calibrate_when_pause), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referenceDialogThemeToggleAndNavigation() {
        tap(R.id.tv_level);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // One tap from the light theme switches to dark, and the field, the isLight preference and
        // the root background all follow.
        tap(R.id.bottom_ll_theme);
        assertFalse(main.isLight);
        assertFalse(prefs.getBoolean("isLight", true));
        assertEquals(main.getColor(R.color.dark_background_content),
                ((ColorDrawable) main.findViewById(R.id.cl_main_root).getBackground()).getColor());

        int[] buttons = {R.id.bottom_ll_history, R.id.bottom_ll_setting, R.id.bottom_ll_camera};
        Class<?>[] screens = {HistoryActivity.class, SettingActivity.class, CameraActivity.class};
        // getNextStartedActivity removes the intent it returns, so each pass sees only the
        // activity its own button started.
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
