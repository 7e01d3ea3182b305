/*
 * Launches the app as a returning user on the test Device, with a shadowed microphone, and drives
 * the recorder from the notification, the main screen's buttons and a shifted start time. Results
 * are read from the static RecorderService.state and currentDb, the notification posted under one
 * fixed id, a home screen widget, the history database and the cached segment files. Between steps
 * the device is pumped so started service intents are delivered and app threads run. Setup
 * launches and pumps for 1.2 seconds, so recording is already under way when each test begins;
 * teardown closes the device.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.RecordFiles;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.testing.Device;
import cn.fenvaro.tools.soundmeter.testing.Microphone;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetOne;

import com.google.gson.Gson;

import database.HistoryDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The foreground service: its commands, notifications, widgets, auto-stop and segment joining. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Microphone.Retriever.class})
public class RecorderServiceTest {
    private Device device;
    private MainActivity main;

    @Before
    public void open() throws Exception {
        // A steady peak of 30000 gives the microphone a loud input, so the level read later is not
        // 0.
        device = Device.returningUser(30000);
        main = (MainActivity) device.launch();
        device.pump(1200);
    }

    @After
    public void close() {
        device.close();
    }

    // Polls up to 30 times 100 ms, three seconds in all, for the custom layout. It then inflates
    // the notification's RemoteViews into a FrameLayout so its views can be found and read.
    private View notification() {
        NotificationManager manager = device.app.getSystemService(NotificationManager.class);
        // Resuming posts a plain foreground notification; the custom one follows on the next whole second.
        for (int i = 0; i < 30 && shadowOf(manager).getNotification(43181).contentView == null; i++) {
            device.pump(100);
        }
        Notification n = shadowOf(manager).getNotification(43181);
        return n.contentView.apply(device.app, new FrameLayout(device.app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(View view, int id) {
        view.findViewById(id).performClick();
        // The 700 ms pump gives the device time to deliver the service intent the tap sends and to
        // let the service act on it.
        device.pump(700);
    }

    private int rows() {
        return HistoryDatabase.getInstance(device.app).getAllHistory().size();
    }

    @Test
    public void notificationButtonsPauseResumeAndSaveAndTheWidgetsFollow() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(device.app);
        // Adds one widget with the widget layout, then pumps 1.1 seconds so it can be updated
        // before its state text is read.
        int widget = shadowOf(widgets).createWidget(SoundRecordWidgetOne.class, R.layout.widget_sound_record);
        device.pump(1100);
        View recording = notification();
        assertEquals(View.VISIBLE, recording.findViewById(R.id.notification_iv_stop).getVisibility());
        assertEquals(main.getString(R.string.label_widget_recording), text(shadowOf(widgets).getViewFor(widget), R.id.widget_tv_state));

        tap(recording, R.id.notification_iv_record_operation); // 101
        // Across this test, state 1 is recording, 2 is paused and 0 is stopped.
        assertEquals(2, RecorderService.state);
        View paused = notification();
        // The level is cut to an int; the notification shows it bare, and the widget shows it
        // followed by " dB".
        String level = String.valueOf((int) RecorderService.currentDb);
        assertNotEquals("0", level);
        assertEquals(level, text(paused, R.id.notification_tv_db_value));
        assertEquals(level + " dB", text(shadowOf(widgets).getViewFor(widget), R.id.widget_tv_db));

        tap(paused, R.id.notification_iv_record_operation); // 100
        assertEquals(1, RecorderService.state);
        tap(notification(), R.id.notification_iv_stop); // 102, audio not kept by default
        assertEquals(0, RecorderService.state);
        // Stopping writes exactly one history row.
        assertEquals(1, rows());
        View idle = notification();
        assertEquals(View.GONE, idle.findViewById(R.id.notification_iv_stop).getVisibility());
        assertEquals(View.GONE, idle.findViewById(R.id.notification_tv_db_value).getVisibility());
        Notification n = shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(43181);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopsAndSavesAfterTwentyHoursOfRecording() {
        // 72,000,000 ms is 20 hours. Moving the start time back by that much makes the recording
        // look 20 hours old, so within the next 500 ms it should stop and save one row.
        AudioRecorder.startTime -= 72_000_000L;
        device.pump(500);
        assertEquals(0, RecorderService.state);
        assertEquals(1, rows());
    }

    @Test
    public void pausedSegmentsJoinIntoOneFileAndEmptyOrCutSegmentsAreSkipped() throws Exception {
        // Recording is running, so this click pauses it and closes segment 1. Each loop round then
        // resumes and pauses once more, making segments 2 and 3, and the click after the loop
        // resumes into a fourth segment.
        main.findViewById(R.id.iv_record_btn).performClick();
        device.pump(600);
        String cache = RecordFiles.getCacheDirPath(device.app);
        byte[] first = Files.readAllBytes(new File(cache, "TemporaryFile_1.amr").toPath());
        for (int segment = 2; segment <= 3; segment++) {
            main.findViewById(R.id.iv_record_btn).performClick();
            device.pump(700);
            main.findViewById(R.id.iv_record_btn).performClick();
            device.pump(600);
            // segment 2 is emptied, segment 3 cut inside its 6-byte AMR header
            new RandomAccessFile(new File(cache, "TemporaryFile_" + segment + ".amr"), "rw").setLength(segment == 2 ? 0 : 3);
        }
        main.findViewById(R.id.iv_record_btn).performClick();
        device.pump(700);

        main.findViewById(R.id.iv_record_save_btn).performClick();
        device.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump(1000);
        // The single history row holds JSON that Gson turns into a History, which gives the saved
        // file's path and duration.
        History saved = new Gson().fromJson(HistoryDatabase.getInstance(device.app).getAllHistory().get(0).getHistoryJson(), History.class);
        byte[] joined = Files.readAllBytes(new File(saved.getPath()).toPath());
        // The joined file is longer than segment 1, so later audio was added, and it starts with
        // segment 1's exact bytes. No later "#!AMR" appears, so no segment header after the first
        // was copied in.
        assertTrue(joined.length > first.length);
        assertArrayEquals(first, Arrays.copyOf(joined, first.length));
        assertTrue(new String(joined, first.length, joined.length - first.length).indexOf("#!AMR") < 0);
        assertTrue(saved.getDuration() > 0);
    }

    @Test
    public void mp3SegmentsThatCannotBeMergedAreReportedAsNotSaved() throws Exception {
        // the format holds from the next take on, which reset starts
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("record_format", "mp3").apply();
        // Reset begins a new take, which picks up the mp3 format just stored.
        main.findViewById(R.id.iv_record_reset_btn).performClick();
        device.pump(700);
        main.findViewById(R.id.iv_record_btn).performClick();
        device.pump(600);
        // an empty first segment, which the MP4 parser cannot read
        new RandomAccessFile(new File(RecordFiles.getCacheDirPath(device.app), "TemporaryFile_1.mp3"), "rw").setLength(0);
        main.findViewById(R.id.iv_record_btn).performClick();
        device.pump(700);
        main.findViewById(R.id.iv_record_save_btn).performClick();
        device.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump(1000);
        // An mp3 merge that fails saves no history row and shows the save_fail toast.
        assertEquals(0, rows());
        assertEquals(main.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());
    }
}
