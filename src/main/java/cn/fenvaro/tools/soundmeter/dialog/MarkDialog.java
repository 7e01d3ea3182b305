/*
 * Shows a themed dialog for editing a text mark together with a time value, a decibel value and a
 * level label. onCreate inflates the layout, bindViews looks up the views and initWindow sizes,
 * colours and fills them, so that order must hold. OK closes the dialog and then passes the
 * trimmed text to MarkCallback.onSave; Delete, shown only when deletable is true, closes it and
 * calls onDelete 200 ms later; Cancel and the back key just close it without a callback.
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

import androidx.appcompat.app.AlertDialog;

import cn.fenvaro.tools.soundmeter.R;

import app.storage.FormatHelper;
import app.storage.DeviceUtils;
import app.storage.InputFieldHelper;

public class MarkDialog extends AlertDialog implements View.OnClickListener{

    private final Activity activity;
    private final Context context;
    private final boolean lightTheme;

    private LinearLayout rootLayout;

    private TextView titleText;

    private View circleView;
    private TextView timeText;
    private TextView dbText;
    private View dbDividerView;
    private TextView dbStatusText;

    private EditText markEdit;
    private ImageView clearIcon;
    private TextView deleteText;
    private TextView cancelText;
    private TextView okText;

    /**
     * Raw values handed to FormatHelper; db is also shown as a plain integer.
     */
    private final int time;
    private final int db;
    private final String mark;
    /**
     * Decides whether the Delete button is laid out at all; GONE also removes the space it would
     * take.
     */
    private final boolean deletable;
    private final MarkCallback listener;

    /**
     * Only stores arguments; the views are looked up and filled after onCreate.
     */
    public MarkDialog(Activity activity, Context context, boolean lightTheme, int time, int db, String mark, boolean deletable, MarkCallback listener) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.lightTheme = lightTheme;
        this.time = time;
        this.db = db;
        this.mark = mark;
        this.deletable = deletable;
        this.listener = listener;
    }

    private void initWindow() {
        Window window = this.getWindow();
        // Window sizing is skipped when there is no window.
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            int screenWidth = DeviceUtils.getScreenWidth(context);
            // 82% of the screen width, truncated by the int cast: a 1080 px screen gives 885 px
            // (from 885.6).
            attributes.width = (int) (screenWidth * 0.82f);
            window.setAttributes(attributes);
        }

        // Runs after bindViews, since it writes colours into every looked-up view.
        applyTheme();
        deleteText.setVisibility(deletable ? View.VISIBLE : View.GONE);
        // Shows whatever FormatHelper.formatTime returns for the stored time.
        String timeStr = FormatHelper.formatTime(time);
        timeText.setText(timeStr);

        // The local dbText shadows the field, so the field is reached through this.dbText below.
        // For db 65 the text is "65" followed by the R.string.db text.
        String dbText = String.format("%d", db) + context.getResources().getString(R.string.db);
        this.dbText.setText(dbText);
        // FormatHelper writes the level label for db straight into dbStatusText.
        FormatHelper.setLevelText(context, dbStatusText, db);

        // The mark is put in before focus, so the select-all-on-focus below selects it.
        markEdit.setText(mark);
        // AlertDialog windows can carry these flags, which keep an input method from attaching;
        // clearing them lets markEdit take the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard stays hidden at first and the window pans when it later opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Shows the keyboard 100 ms later, after the window has been laid out.
        new Handler().postDelayed(this::showKeyboard, 100);
        markEdit.setSelectAllOnFocus(true);
        // Links the text field and its clear icon through InputFieldHelper.
        InputFieldHelper.bindClearButtonSimple(markEdit, clearIcon);
        // Outside taps do not close the dialog; the back key still does.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);

        deleteText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);

    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_mark_ll_root);
        titleText = findViewById(R.id.dialog_mark_tv_title);
        circleView = findViewById(R.id.dialog_mark_v_circle);
        timeText = findViewById(R.id.dialog_mark_tv_time);
        dbText = findViewById(R.id.dialog_mark_tv_db);
        dbDividerView = findViewById(R.id.dialog_mark_v_divider_db);
        dbStatusText = findViewById(R.id.dialog_mark_tv_db_status);
        markEdit = findViewById(R.id.dialog_mark_et_mark);
        clearIcon = findViewById(R.id.dialog_mark_iv_clear);
        deleteText = findViewById(R.id.dialog_mark_tv_delete);
        cancelText = findViewById(R.id.dialog_mark_tv_cancel);
        okText = findViewById(R.id.dialog_mark_tv_ok);
    }

    private void showKeyboard() {
        InputFieldHelper.focusAndShowKeyboard(markEdit, activity);
    }

    /**
     * Called through a Handler after dismiss, so onDelete fires only once the dialog has started
     * closing.
     */
    private void notifyDelete() {
        listener.onDelete();
    }

    /**
     * infoTextColor serves the decibel text, its divider, the level label and the hint, so these
     * always change together.
     */
    private void applyColors(int rootBgRes, int circleDrawableRes, int timeTextColor, int titleTextColor,
                             int infoTextColor, int buttonBgRes) {
        rootLayout.setBackgroundResource(rootBgRes);
        titleText.setTextColor(titleTextColor);

        circleView.setBackgroundResource(circleDrawableRes);
        timeText.setTextColor(timeTextColor);
        dbText.setTextColor(infoTextColor);
        dbDividerView.setBackgroundColor(infoTextColor);
        dbStatusText.setTextColor(infoTextColor);

        markEdit.setTextColor(titleTextColor);
        markEdit.setHintTextColor(infoTextColor);

        cancelText.setTextColor(titleTextColor);

        deleteText.setBackgroundResource(buttonBgRes);
        clearIcon.setBackgroundResource(buttonBgRes);
        cancelText.setBackgroundResource(buttonBgRes);
        okText.setBackgroundResource(buttonBgRes);
    }

    private void applyTheme() {
        if (lightTheme) {
            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    R.drawable.ic_mark_circle,
                    context.getResources().getColor(R.color.mark_color),
                    context.getResources().getColor(R.color.light_text_color),
                    context.getResources().getColor(R.color.light_des_text_color),
                    R.drawable.dialog_ripple_effect_border_light
            );
            // The clear icon image is picked per theme here rather than tinted.
            clearIcon.setImageResource(R.drawable.ic_input_clear);
        } else {
            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    R.drawable.ic_mark_dark_circle,
                    context.getResources().getColor(R.color.mark_dark_color),
                    context.getResources().getColor(R.color.dark_text_color),
                    context.getResources().getColor(R.color.dark_des_text_color),
                    R.drawable.dialog_ripple_effect_border_dark
            );
            clearIcon.setImageResource(R.drawable.ic_input_clear_dark);
        }
    }

    public interface MarkCallback {
        void onDelete();
        void onSave(String mark);
    }

    @Override
    public void onClick(View v) {
        // Dismisses before onSave, so the listener runs with the dialog already closing; the text
        // is read after dismiss and trimmed.
        if (v.getId() == R.id.dialog_mark_tv_ok){
            dismiss();
            listener.onSave(markEdit.getText().toString().trim());
        } else if (v.getId() == R.id.dialog_mark_tv_cancel){
            // Cancel only closes the dialog and calls no callback.
            dismiss();
        } else if (v.getId() == R.id.dialog_mark_tv_delete){
            dismiss();
            // Leaves 200 ms between dismissal and onDelete.
            new Handler().postDelayed(this::notifyDelete, 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_mark);

        bindViews();
        initWindow();
    }
}
