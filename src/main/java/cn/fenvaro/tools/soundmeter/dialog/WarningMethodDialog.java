/*
 * Lets the user switch on any combination of three alert methods (vibrate, voice and on-screen
 * interface), held together in the single int warningMode, and reports that combination on Save.
 * As syncCheckBoxes reads it, 0 means none and otherwise the code is 20 plus 1 for vibrate, 2 for
 * voice and 4 for interface, giving 21 to 27. onCreate binds the views and calls setupWindow,
 * which themes the dialog, checks the boxes from the starting mode and registers clicks on the
 * three rows and two buttons. onClick moves warningMode between codes, keeps the matching checkbox
 * in step, and calls updateSaveButton to disable Save while the mode is 0. The listener must be
 * supplied through setListener before Save is pressed.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.DeviceUtils;

import cn.fenvaro.tools.soundmeter.R;

public class WarningMethodDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private final boolean lightTheme;
    /**
     * Not set by the constructor; only setListener assigns it, and it is read when Save is
     * clicked.
     */
    private OnWarningMethodSelectedListener listener;
    /**
     * The current combination code. onClick changes it as rows are tapped, and Save passes it out.
     * Cancel discards the changes, because the caller's value is never updated.
     */
    private int warningMode;
    private LinearLayout rootLayout;
    private TextView cancelView;
    private TextView saveView;
    private TextView titleView;
    private LinearLayout vibrateLayout;
    private LinearLayout voiceLayout;
    private LinearLayout interfaceLayout;
    private CheckBox vibrateCheckBox;
    private CheckBox voiceCheckBox;
    private CheckBox interfaceCheckBox;
    private TextView vibrateText;
    private TextView voiceText;
    private TextView interfaceText;

    public WarningMethodDialog(Context context, boolean lightTheme, int warningMode) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.warningMode = warningMode;
    }

    /**
     * Width is 82% of the screen width, truncated: 1080 px gives 885. The click listeners go on
     * the row layouts rather than the checkboxes, so a tap anywhere on a row toggles that method
     * through onClick.
     */
    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (DeviceUtils.getScreenWidth(this.context) * 0.82f);
            window.setAttributes(layoutParams);
        }

        applyTheme();
        syncCheckBoxes();

        vibrateLayout.setOnClickListener(this);
        voiceLayout.setOnClickListener(this);
        interfaceLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(cn.fenvaro.tools.soundmeter.R.id.warning_db_value_dialog_ll_root);
        cancelView = findViewById(cn.fenvaro.tools.soundmeter.R.id.warning_db_value_dialog_tv_cancel);
        saveView = findViewById(cn.fenvaro.tools.soundmeter.R.id.warning_db_value_dialog_tv_save);
        titleView = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_tv_title);
        vibrateLayout = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_ll_vibrate);
        voiceLayout = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_ll_voice);
        interfaceLayout = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_ll_interface);
        vibrateText = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_tv_vibrate);
        voiceText = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_tv_voice);
        interfaceText = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_tv_interface);
        vibrateCheckBox = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_cb_vibrate);
        voiceCheckBox = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_cb_voice);
        interfaceCheckBox = findViewById(cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_cb_interface);
    }

    /**
     * Each box is checked when its part of the code is present. Example: 25 = 20 + 1 + 4, so
     * vibrate and interface are checked and voice is not. 0, or any value outside 21 to 27, leaves
     * all three unchecked.
     */
    private void syncCheckBoxes() {
        vibrateCheckBox.setChecked(warningMode == 21 || warningMode == 23 || warningMode == 25 || warningMode == 27);
        voiceCheckBox.setChecked(warningMode == 22 || warningMode == 23 || warningMode == 26 || warningMode == 27);
        interfaceCheckBox.setChecked(warningMode == 24 || warningMode == 25 || warningMode == 26 || warningMode == 27);
    }

    /**
     * Disables and greys Save when no method is selected. Re-enabling happens only if Save is
     * currently disabled, so the accent colour is restored once on the transition away from 0.
     */
    private void updateSaveButton() {
        if (this.warningMode == 0) {
            this.saveView.setEnabled(false);
            this.saveView.setTextColor(this.context.getResources().getColor(cn.fenvaro.tools.soundmeter.R.color.setting_sub_white_text_disable_color));
        } else if (!this.saveView.isEnabled()) {
            this.saveView.setEnabled(true);
            this.saveView.setTextColor(this.context.getResources().getColor(cn.fenvaro.tools.soundmeter.R.color.colorAccent));
        }
    }

    /**
     * The light theme uses the dialog_warning_method_text_white colour for the title and black for
     * the three labels; the dark theme uses white for all of them. The checkboxes are left as the
     * layout defines them.
     */
    private void applyTheme() {
        this.rootLayout.setBackgroundResource(this.lightTheme ? R.drawable.dialog_warning_method_white_bg : R.drawable.dialog_warning_method_dark_bg);
        this.titleView.setTextColor(this.lightTheme ? context.getResources().getColor(R.color.dialog_warning_method_text_white) : context.getResources().getColor(R.color.white));
        this.vibrateText.setTextColor(this.lightTheme ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.white));
        this.voiceText.setTextColor(this.lightTheme ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.white));
        this.interfaceText.setTextColor(this.lightTheme ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.white));
    }

    /**
     * Must be called before the user can press Save, since the Save branch of onClick calls the
     * listener directly.
     */
    public void setListener(OnWarningMethodSelectedListener onWarningMethodSelectedListener) {
        this.listener = onWarningMethodSelectedListener;
    }

    /**
     * Each row branch toggles one method. If the method is in the code, its share is removed, and
     * a code left with nothing drops to 0; if it is absent, its share is added, and from 0 the
     * code jumps to 20 plus that share. Example: 23 (vibrate and voice) plus a tap on interface
     * gives 27. A warningMode outside 0 and 21 to 27 matches no case, so it stays unchanged.
     */
    @Override
    public void onClick(View view) {

        // 点击震动选项
        if (view.getId() == cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_ll_vibrate) {
            // 选中其 -> 取消选择其
            if (warningMode == 21) {
                warningMode = 0;
                vibrateCheckBox.setChecked(false);
            }
            // 选中音+振 -> 取消选择其
            else if (warningMode == 23) {
                warningMode = 22;
                vibrateCheckBox.setChecked(false);
            }
            // 选中界+振 -> 取消选择其
            else if (warningMode == 25) {
                warningMode = 24;
                vibrateCheckBox.setChecked(false);
            }
            // 选中界+音+振，取消选择其
            else if (warningMode == 27) {
                warningMode = 26;
                vibrateCheckBox.setChecked(false);
            }
            // 选中音，继续选择其
            else if (warningMode == 22) {
                warningMode = 23;
                vibrateCheckBox.setChecked(true);
            }
            // 选中界，继续选择其
            else if (warningMode == 24) {
                warningMode = 25;
                vibrateCheckBox.setChecked(true);
            }
            // 选中音+界，继续选择其
            else if (warningMode == 26) {
                warningMode = 27;
                vibrateCheckBox.setChecked(true);
            }
            // 都没选，继续选择其
            else if (warningMode == 0) {
                warningMode = 21;
                vibrateCheckBox.setChecked(true);
            }
            // Runs after every toggle so that reaching 0 (for example 21 plus a tap on vibrate)
            // disables Save right away.
            updateSaveButton();
        }
        // 点击语音选项
        else if (view.getId() == cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_ll_voice) {
            // 选中声音取消声音
            if (warningMode == 22) {
                warningMode = 0;
                voiceCheckBox.setChecked(false);
            }
            // 选中声音+振 取消声音
            else if (warningMode == 23) {
                warningMode = 21;
                voiceCheckBox.setChecked(false);
            }
            // 选中声音+界 取消声音
            else if (warningMode == 26) {
                warningMode = 24;
                voiceCheckBox.setChecked(false);
            }
            // 选中声音+振+界 取消声音
            else if (warningMode == 27) {
                warningMode = 25;
                voiceCheckBox.setChecked(false);
            }
            // 选中振 继续选择声音
            else if (warningMode == 21) {
                warningMode = 23;
                voiceCheckBox.setChecked(true);
            }
            // 选中界 继续选择声音
            else if (warningMode == 24) {
                warningMode = 26;
                voiceCheckBox.setChecked(true);
            }
            // 选中界+振 继续选择声音
            else if (warningMode == 25) {
                warningMode = 27;
                voiceCheckBox.setChecked(true);
            }
            // 没选中 继续选择声音
            else if (warningMode == 0) {
                warningMode = 22;
                voiceCheckBox.setChecked(true);
            }
            updateSaveButton();
        }
        // 点击界面选项
        else if (view.getId() == cn.fenvaro.tools.soundmeter.R.id.dialog_warning_method_ll_interface) {

            // Same toggle for the interface share of 4: 24, 25, 26 and 27 go to 0, 21, 22 and 23,
            // unchecking the box; 0, 21, 22 and 23 go to 24, 25, 26 and 27, checking it.
            if (warningMode == 24) {
                warningMode = 0;
                interfaceCheckBox.setChecked(false);
            } else if (warningMode == 25) {
                warningMode = 21;
                interfaceCheckBox.setChecked(false);
            } else if (warningMode == 26) {
                warningMode = 22;
                interfaceCheckBox.setChecked(false);
            } else if (warningMode == 27) {
                warningMode = 23;
                interfaceCheckBox.setChecked(false);
            } else if (warningMode == 21) {
                warningMode = 25;
                interfaceCheckBox.setChecked(true);
            } else if (warningMode == 22) {
                warningMode = 26;
                interfaceCheckBox.setChecked(true);
            } else if (warningMode == 23) {
                warningMode = 27;
                interfaceCheckBox.setChecked(true);
            } else if (warningMode == 0) {
                warningMode = 24;
                interfaceCheckBox.setChecked(true);
            }
            updateSaveButton();
        }
        // 点击取消框
        else if (view.getId() == cn.fenvaro.tools.soundmeter.R.id.warning_db_value_dialog_tv_cancel) {
            // Closes without calling the listener, so the mode chosen in the dialog is not
            // reported.
            dismiss();
        }
        // 点击保存
        else if (view.getId() == cn.fenvaro.tools.soundmeter.R.id.warning_db_value_dialog_tv_save) {
            // Reports the current code, one of 21 to 27 whenever Save is enabled, then closes the
            // dialog.
            this.listener.onWarningMethodSelected(this.warningMode);
            dismiss();
        }
    }

    /**
     * The layout must be set before bindViews, and the views bound before setupWindow themes them
     * and syncs the checkboxes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warning_method);
        bindViews();
        setupWindow();
    }

    /**
     * Receives the combined code described above, with vibrate, voice and interface contributing
     * 1, 2 and 4 on top of 20.
     */
    public interface OnWarningMethodSelectedListener {
        void onWarningMethodSelected(int warningMode);
    }
}
