/*
 * Launches MainActivity through a Device with the Microphone shadows and checks the permission and
 * window paths around measuring. openAsked() denies RECORD_AUDIO first, so the activity must ask
 * for it. answer() feeds the result back by hand, and lastOutside() reads the newest intent the
 * Device recorded after follow(). The other tests launch normally and call reopen(), so the
 * activity sees new input or a changed preference.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.testing.Device;
import cn.fenvaro.tools.soundmeter.testing.Microphone;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Microphone permission, the "microphone taken" prompt, the battery exemption and screen-on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Microphone.Retriever.class})
public class PermissionsTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    // With the permission denied at launch, state stays 0: nothing measures until the request is
    // answered.
    private MainActivity openAsked() throws Exception {
        device = Device.returningUser(30000);
        shadowOf(device.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = (MainActivity) device.launch();
        device.pump(300);
        assertEquals(0, RecorderService.state);
        return main;
    }

    private static void answer(MainActivity main, int result) {
        // Robolectric records the request but does not answer it. The result is therefore
        // delivered directly, with the same request code 101 and permission array the activity
        // used.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        main.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{result});
    }

    private android.content.Intent lastOutside() {
        device.follow();
        return device.outside.get(device.outside.size() - 1);
    }

    @Test
    public void grantedMicrophoneStartsMeasuringAndAsksForTheBatteryExemption() throws Exception {
        MainActivity main = openAsked();
        // The shadow grant comes before the callback, so any check the activity makes on the
        // permission agrees with the granted result.
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(main, PackageManager.PERMISSION_GRANTED);
        device.pump(800);
        assertEquals(1, RecorderService.state);
        // Once measuring starts, the activity sends the user to the battery optimisation exemption
        // request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, lastOutside().getAction());
    }

    @Test
    public void deniedMicrophoneExplainsThenOpensTheAppSettings() throws Exception {
        MainActivity main = openAsked();
        answer(main, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump(100);
        // Confirming the explanation opens this app's page in Settings, addressed as "package:"
        // plus the package name, while state stays 0.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastOutside().getAction());
        assertEquals("package:" + main.getPackageName(), lastOutside().getDataString());
        assertEquals(0, RecorderService.state);
    }

    @Test
    public void microphoneTakenByAnotherAppPausesThenContinuesOnConfirm() throws Exception {
        device = Device.returningUser(30000);
        device.launch();
        device.pump(800);
        // Silent input for 1500 ms moves the recorder to state 2. Reopening with loud input then
        // shows a framework dialog whose positive button returns it to state 1.
        Microphone.feed(Microphone.writeWav(new File("target/silence.wav"), 0));
        device.pump(1500);
        assertEquals(2, RecorderService.state);

        Microphone.feed(Microphone.writeWav(new File("target/loud.wav"), 30000));
        device.reopen();
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump(800);
        assertEquals(1, RecorderService.state);
    }

    @Test
    public void screenStaysOnUnlessTurnedOffInSettings() throws Exception {
        device = Device.returningUser(30000);
        MainActivity main = (MainActivity) device.launch();
        // FLAG_KEEP_SCREEN_ON is set by default. After isScreenOn is switched off, reopening
        // clears the flag on the same window.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("isScreenOn", false).apply();
        device.reopen();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
