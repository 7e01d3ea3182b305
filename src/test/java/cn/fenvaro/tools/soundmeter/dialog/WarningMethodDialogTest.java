/*
 * Drives the warning-method dialog through all eight combinations of its three flags. For each
 * combination it clicks each row once, checks every box, then clicks save and checks the mode that
 * reaches the listener. A further test shows that clearing the only set flag disables save.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvaro.tools.soundmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** hint_mode is 0 or 20 + flags (vibrate 1, voice 2, interface 4); each row flips one flag. */
@RunWith(RobolectricTestRunner.class)
public class WarningMethodDialogTest {
    /**
     * ROWS and BOXES share their order: index i stands for flag bit 1 << i, so vibrate is 1, voice
     * 2 and interface 4.
     */
    private static final int[] ROWS = {R.id.dialog_warning_method_ll_vibrate,
            R.id.dialog_warning_method_ll_voice, R.id.dialog_warning_method_ll_interface};
    private static final int[] BOXES = {R.id.dialog_warning_method_cb_vibrate,
            R.id.dialog_warning_method_cb_voice, R.id.dialog_warning_method_cb_interface};

    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * -1 means the listener has not fired yet.
     */
    private int saved = -1;

    private WarningMethodDialog open(int mode) {
        WarningMethodDialog dialog = new WarningMethodDialog(host, true, mode);
        dialog.show();
        dialog.setListener(m -> saved = m);
        return dialog;
    }

    @Test
    public void eachRowFlipsItsFlagFromEveryMode() {
        for (int flags = 0; flags < 8; flags++) {
            for (int row = 0; row < 3; row++) {
                // No flags opens with mode 0, not 20; for example, flags 5 opens with mode 25.
                WarningMethodDialog dialog = open(flags == 0 ? 0 : 20 + flags);
                dialog.findViewById(ROWS[row]).performClick();
                // Clicking a row toggles its bit: flags 5 with row 1 gives 5 ^ 2 = 7 and an
                // expected mode of 27, while flags 1 with row 0 gives 0 and an expected mode of 0.
                int after = flags ^ (1 << row);
                for (int b = 0; b < 3; b++) {
                    assertEquals("flags " + flags + " row " + row + " box " + b, (after & (1 << b)) != 0,
                            ((CheckBox) dialog.findViewById(BOXES[b])).isChecked());
                }
                dialog.findViewById(R.id.warning_db_value_dialog_tv_save).performClick();
                assertEquals("flags " + flags + " row " + row, after == 0 ? 0 : 20 + after, saved);
            }
        }
    }

    @Test
    public void clearingTheLastFlagDisablesSave() {
        // 24 is 20 + 4, so interface is the only flag set, and clicking its row clears it.
        WarningMethodDialog dialog = open(24);
        dialog.findViewById(R.id.dialog_warning_method_ll_interface).performClick();
        assertFalse(dialog.findViewById(R.id.warning_db_value_dialog_tv_save).isEnabled());
    }
}
