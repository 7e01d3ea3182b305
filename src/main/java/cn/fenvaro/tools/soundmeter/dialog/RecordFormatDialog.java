/*
 * Shows a dialog with three radio buttons for choosing a recording format ("amr", "mp3" or "3gpp")
 * and reports a changed choice to a listener. onCreate inflates the layout and calls bindViews to
 * look up the views. It then calls setupWindow, which sizes the window, applies the light or dark
 * colours, pre-checks the button for the current format and wires the OK and Cancel clicks.
 * onClick compares the checked button with the format given to the constructor and calls the
 * listener only when they differ. A click on either OK or Cancel closes the dialog.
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.DeviceUtils;

import cn.fenvaro.tools.soundmeter.R;

public class RecordFormatDialog extends AlertDialog implements View.OnClickListener {

    /**
     * The format passed in at construction. It decides which button starts checked and suppresses
     * the callback when the user keeps it; nothing here reassigns it.
     */
    private String format;
    private boolean lightTheme;
    private final Context context;
    private LinearLayout rootLayout;
    private TextView titleView;
    private RadioButton amrButton;
    private RadioButton mp3Button;
    private RadioButton threeGppButton;
    private TextView okView;
    private TextView cancelView;
    private OnFormatSelectedListener listener;


    /**
     * Only stores the arguments. The views do not exist until onCreate inflates the layout, so
     * nothing here touches them.
     */
    public RecordFormatDialog(Context context, boolean lightTheme, String format, OnFormatSelectedListener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.format = format;
        this.listener = listener;
    }

    /**
     * Must run after bindViews, because applyTheme, checkCurrentFormat and the listener wiring all
     * dereference the view fields. The transparent window background lets the root layout's own
     * drawable be what is seen. Width is 86% of the screen width truncated to an int: 1080 px
     * gives (int) 928.8 = 928.
     */
    private void setupWindow() {
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (DeviceUtils.getScreenWidth(context) * 0.86);
            window.setAttributes(lp);
        }
        applyTheme();
        checkCurrentFormat();
        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * Looks up views from the dialog_record_format layout, so it has to follow setContentView;
     * before that, findViewById finds nothing.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.ll_root);
        titleView = findViewById(R.id.tv_title);
        amrButton = findViewById(R.id.rb_amr);
        mp3Button = findViewById(R.id.rb_mp3);
        threeGppButton = findViewById(R.id.rb_3gpp);
        okView = findViewById(R.id.tv_ok);
        cancelView = findViewById(R.id.tv_cancel);
    }

    /**
     * Both branches set the same radio drawable and the same accent colour on OK. The themes
     * differ only in the root background, the text colour of the title and radio labels, the
     * Cancel colour and the ripple border drawable.
     */
    private void applyTheme() {
        if (this.lightTheme) {
            this.rootLayout.setBackgroundResource(cn.fenvaro.tools.soundmeter.R.drawable.dialog_warning_method_white_bg);
            this.titleView.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.dark));
            this.amrButton.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.dark));
            this.mp3Button.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.dark));
            this.threeGppButton.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.dark));
            this.amrButton.setButtonDrawable(R.drawable.radio_btn_selector);
            this.mp3Button.setButtonDrawable(R.drawable.radio_btn_selector);
            this.threeGppButton.setButtonDrawable(R.drawable.radio_btn_selector);
            this.cancelView.setTextColor(context.getResources().getColor(cn.fenvaro.tools.soundmeter.R.color.dialog_theme_02_context_text));
            this.okView.setTextColor(context.getResources().getColor(cn.fenvaro.tools.soundmeter.R.color.colorAccent));
            this.cancelView.setBackgroundResource(cn.fenvaro.tools.soundmeter.R.drawable.dialog_ripple_effect_border_light);
            this.okView.setBackgroundResource(cn.fenvaro.tools.soundmeter.R.drawable.dialog_ripple_effect_border_light);
        } else {
            this.rootLayout.setBackgroundResource(cn.fenvaro.tools.soundmeter.R.drawable.dialog_warning_method_dark_bg);
            this.titleView.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.white));
            this.amrButton.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.white));
            this.mp3Button.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.white));
            this.threeGppButton.setTextColor(context.getColor(cn.fenvaro.tools.soundmeter.R.color.white));
            this.amrButton.setButtonDrawable(R.drawable.radio_btn_selector);
            this.mp3Button.setButtonDrawable(R.drawable.radio_btn_selector);
            this.threeGppButton.setButtonDrawable(R.drawable.radio_btn_selector);
            this.cancelView.setTextColor(context.getResources().getColor(cn.fenvaro.tools.soundmeter.R.color.dialog_theme_04_context_text));
            this.okView.setTextColor(context.getResources().getColor(cn.fenvaro.tools.soundmeter.R.color.colorAccent));
            this.cancelView.setBackgroundResource(cn.fenvaro.tools.soundmeter.R.drawable.dialog_ripple_effect_border_dark);
            this.okView.setBackgroundResource(cn.fenvaro.tools.soundmeter.R.drawable.dialog_ripple_effect_border_dark);
        }
    }

    /**
     * Calls equals on format, so format must not be null. Any value other than "amr" or "mp3",
     * including "3gpp" or an unknown string, checks the 3gpp button.
     */
    private void checkCurrentFormat() {
        if (format.equals("amr")) {
            this.amrButton.setChecked(true);
        } else if (format.equals("mp3")) {
            mp3Button.setChecked(true);
        } else {
            threeGppButton.setChecked(true);
        }
    }

    /**
     * Registered only on the OK and Cancel views, so any id other than tv_ok is treated as Cancel.
     * Example: format "mp3", user checks AMR and presses OK, so the listener receives "amr". If
     * MP3 is still checked, no call is made and the dialog just closes.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == cn.fenvaro.tools.soundmeter.R.id.tv_ok) {
            if (this.amrButton.isChecked() && !this.format.equals("amr")) {
                this.listener.onFormatSelected("amr");
            } else if (this.mp3Button.isChecked() && !this.format.equals("mp3")) {
                this.listener.onFormatSelected("mp3");
            } else if (this.threeGppButton.isChecked() && !this.format.equals("3gpp")) {
                this.listener.onFormatSelected("3gpp");
            }
        }
        dismiss();
    }

    /**
     * The order matters: the layout must be set before bindViews, and bindViews must fill the
     * fields before setupWindow uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_record_format);
        bindViews();
        setupWindow();
    }

    /**
     * Receives exactly one of "amr", "mp3" or "3gpp", and only when it differs from the starting
     * format.
     */
    public interface OnFormatSelectedListener {
        void onFormatSelected(String format);
    }
}
