/*
 * Shows a one-time dialog when the recording_occupied flag is set in default shared preferences,
 * and on confirmation sends the app's UI-change broadcast.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

public abstract class RecordingOccupiedHelper {
    private static void broadcastUiChange(Context context) {
        // No broadcast is sent while RecorderService.state is 1; a SecurityException from sending
        // is only logged.
        if (RecorderService.state != 1) {
            try {
                Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
                intent.putExtra("is_change_ui", 0x37);
                context.sendBroadcast(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public static void checkOccupiedRecording(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Theme for the dialog, light unless the preference says otherwise.
        boolean lightMode = prefs.getBoolean("isLight", true);
        if (prefs.getBoolean("recording_occupied", false)) {
            // The dialog needs RecorderService.state to be 2, but the flag is cleared in every
            // case, so a set flag is consumed even when nothing is shown.
            if (RecorderService.state == 2) {
                showOccupiedDialog(context, lightMode);
            }
            prefs.edit().putBoolean("recording_occupied", false).apply();
        }
    }

    private static void showOccupiedDialog(Context context, boolean lightMode) {
        CommonDialog dialog = new CommonDialog(context, lightMode, false,
                context.getString(R.string.hint), context.getString(R.string.recording_occupied_tip),
                context.getString(R.string.continue_ok), new CommonDialog.ConfirmCallback() {
            // Dismissing does nothing; only confirming triggers the broadcast.
            @Override
            public void onCancel() {}

            @Override
            public void onConfirm() {
                broadcastUiChange(context);
            }
        });
        dialog.show();
    }
}
