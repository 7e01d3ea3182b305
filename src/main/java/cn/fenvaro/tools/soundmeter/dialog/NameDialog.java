/*
 * Shows a themed dialog that asks for a name, with a caller-supplied title, prefilled text, hint
 * and OK label. onCreate inflates the layout, bindViews finds the views and initWindow sizes,
 * colours and fills them and wires clicks, so that order must hold. OK passes the trimmed text to
 * NameCallback.onConfirm and closes; when repeats are not allowed and HistoryTitles reports the
 * text as an existing history title, a toast appears and the dialog stays open. Cancel calls
 * onCancel and closes.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.fenvaro.tools.soundmeter.R;

import app.storage.InputFieldHelper;
import app.storage.HistoryTitles;
import app.storage.DeviceUtils;

public class NameDialog extends AlertDialog implements View.OnClickListener{

    private final Activity activity;
    private final Context context;
    private final boolean lightTheme;

    /**
     * True limits the field to one line, false to four.
     */
    private boolean singleLine;
    /**
     * When false, OK checks the trimmed text with HistoryTitles.hasHistoryTitle before accepting
     * it.
     */
    private boolean allowRepeat;

    private LinearLayout rootLayout;
    private EditText nameEdit;
    private ImageView clearIcon;

    private TextView titleText;
    private TextView cancelText;
    private TextView okText;

    /**
     * title, name and okLabel are written into the views by applyColors; hint is set in
     * initWindow.
     */
    private String title;
    private String name;
    private String hint;
    private String okLabel;

    private NameCallback listener;

    /**
     * Only stores arguments; no view exists until onCreate.
     */
    public NameDialog(Activity activity, Context context, boolean lightTheme, boolean singleLine,
                      boolean allowRepeat, String title, String name, String hint, String okLabel, NameCallback listener) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.lightTheme = lightTheme;
        this.singleLine = singleLine;
        this.allowRepeat = allowRepeat;
        this.title = title;
        this.name = name;
        this.hint = hint;
        this.okLabel = okLabel;
        this.listener = listener;
    }

    private void initWindow() {
        Window window = this.getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            int screenWidth = DeviceUtils.getScreenWidth(context);
            // 82% of the screen width, truncated by the int cast: 1080 px gives 885 px.
            attributes.width = (int) (screenWidth * 0.82f);
            window.setAttributes(attributes);
        }

        // Besides colours, this also writes the name, title and OK label, so it must run after
        // bindViews.
        applyTheme();
        nameEdit.setHint(hint);
        if (singleLine) {
            nameEdit.setMaxLines(1);
        } else {
            nameEdit.setMaxLines(4);
        }
        // AlertDialog windows can carry these flags, which keep an input method from attaching;
        // clearing them lets nameEdit take the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard stays hidden at first and the window pans when it later opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Shows the keyboard 100 ms later, after the window has been laid out.
        new Handler().postDelayed(this::showKeyboard, 100);
        // Selecting all on focus lets typing replace the prefilled name.
        nameEdit.setSelectAllOnFocus(true);

        InputFieldHelper.bindClearButtonSimple(nameEdit, clearIcon);

        // Outside taps do not close the dialog; the back key cancels it without calling the
        // listener.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);

        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_name_ll_root);
        nameEdit = findViewById(R.id.dialog_name_et_name);
        clearIcon = findViewById(R.id.dialog_name_iv_delete);
        titleText = findViewById(R.id.dialog_name_tv_title);
        cancelText = findViewById(R.id.dialog_name_tv_cancel);
        okText = findViewById(R.id.dialog_name_tv_ok);
    }

    private void showKeyboard() {
        InputFieldHelper.focusAndShowKeyboard(nameEdit, activity);
    }

    /**
     * Besides colours, this puts name, title and okLabel into the views; without applyTheme this
     * code would leave them unset.
     */
    private void applyColors(int rootBgRes, int primaryTextColor, int secondaryTextColor,
                             int accentColor, int buttonBgRes) {
        rootLayout.setBackgroundResource(rootBgRes);
        cancelText.setBackgroundResource(buttonBgRes);
        okText.setBackgroundResource(buttonBgRes);
        clearIcon.setBackgroundResource(buttonBgRes);

        nameEdit.setTextColor(primaryTextColor);
        nameEdit.setHintTextColor(secondaryTextColor);

        titleText.setTextColor(primaryTextColor);
        cancelText.setTextColor(secondaryTextColor);
        // The OK colour is colorAccent in both themes.
        okText.setTextColor(accentColor);

        nameEdit.setText(name);
        titleText.setText(title);
        okText.setText(okLabel);
    }

    /**
     * Both branches fill the same five roles; the clear icon image is then picked per theme rather
     * than tinted.
     */
    private void applyTheme() {
        if (lightTheme) {
            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.theme_02_default_text),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text),
                    context.getResources().getColor(R.color.colorAccent),
                    R.drawable.dialog_ripple_effect_border_light
            );
            clearIcon.setImageResource(R.drawable.ic_input_clear);
        } else {
            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.theme_04_default_text),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text),
                    context.getResources().getColor(R.color.colorAccent),
                    R.drawable.dialog_ripple_effect_border_dark
            );
            clearIcon.setImageResource(R.drawable.ic_input_clear_dark);
        }
    }

    public interface NameCallback {
        void onConfirm(String name);
        void onCancel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_name_tv_ok) {
            // The check and the callback each read and trim the field, so for "  Kitchen " both
            // see "Kitchen"; with allowRepeat true the lookup is skipped.
            if (!allowRepeat && HistoryTitles.hasHistoryTitle(context, nameEdit.getText().toString().trim())){
                // The dialog stays open here so the user can change the name.
                Toast.makeText(context, context.getResources().getString(R.string.repeat), Toast.LENGTH_SHORT).show();
            } else {
                // The listener runs before dismiss, while the dialog is still showing.
                listener.onConfirm(nameEdit.getText().toString().trim());
                dismiss();
            }
        } else if (v.getId() == R.id.dialog_name_tv_cancel){
            // Cancel notifies the listener and then closes; the back key reaches neither.
            listener.onCancel();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_name);

        bindViews();
        initWindow();
    }
}
