/*
 * Shows a themed dialog with a seek bar for choosing a dB warning value. The constructor stores
 * the starting value. onCreate inflates the layout, sizes the window and wires the bar so that
 * each move updates dbValue and its label. A click on save passes dbValue to the listener, and
 * both buttons close the dialog; cancel reports nothing.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.DeviceUtils;

import cn.fenvaro.tools.soundmeter.R;

/**
 * Picks the warning threshold in whole dB on the 0 to 120 scale the graph uses, starting at the
 * current value, and reports it on save.
 */
public class DbWarningDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private final boolean lightTheme;
    private final OnDbValueSelectedListener listener;
    /**
     * Holds the current choice: it starts as the passed value and then follows the seek bar, so
     * save reports whatever the bar last set.
     */
    private int dbValue;
    private TextView valueText;

    public DbWarningDialog(Context context, boolean lightTheme, int dbValue, OnDbValueSelectedListener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.dbValue = dbValue;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warning_db_value);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background drawable form the
            // visible frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 82% of the screen width, truncated; for example, a 1080 px screen gives
            // 885 px (885.6 cut down).
            layoutParams.width = (int) (DeviceUtils.getScreenWidth(this.context) * 0.82f);
            window.setAttributes(layoutParams);
        }
        LinearLayout rootLayout = findViewById(R.id.warning_db_value_dialog_ll_root);
        TextView titleView = findViewById(R.id.warning_db_value_dialog_tv_title);
        valueText = findViewById(R.id.warning_db_value_dialog_tv_value);
        SeekBar seekBar = findViewById(R.id.warning_db_value_dialog_seekbar);
        rootLayout.setBackgroundResource(lightTheme ? R.drawable.dialog_warning_method_white_bg : R.drawable.dialog_warning_method_dark_bg);
        int textColor = context.getResources().getColor(lightTheme ? R.color.black : R.color.white);
        titleView.setTextColor(textColor);
        valueText.setTextColor(textColor);
        // The change listener is attached only after this call, so this first move does not reach
        // onProgressChanged; that is why showValue is called directly next.
        seekBar.setProgress(dbValue);
        showValue();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                dbValue = progress;
                showValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        findViewById(R.id.warning_db_value_dialog_tv_cancel).setOnClickListener(this);
        findViewById(R.id.warning_db_value_dialog_tv_save).setOnClickListener(this);
    }

    private void showValue() {
        // The label is the number followed directly by the unit string; no space is added here.
        valueText.setText(dbValue + context.getString(R.string.db));
    }

    @Override
    public void onClick(View view) {
        // The only other view wired to this listener is the cancel text, which skips the callback
        // but still dismisses.
        if (view.getId() == R.id.warning_db_value_dialog_tv_save) {
            listener.onDbValueSelected(dbValue);
        }
        dismiss();
    }

    /**
     * Receives the value the user saved; it is not called on cancel.
     */
    public interface OnDbValueSelectedListener {
        void onDbValueSelected(int dbValue);
    }
}
