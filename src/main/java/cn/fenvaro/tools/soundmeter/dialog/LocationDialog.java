/*
 * Shows a themed dialog with an editable, prefilled location name and three actions: relocate,
 * cancel and confirm. The constructor only stores arguments; onCreate inflates the layout, then
 * bindViews looks up the views and initWindow sizes the window, applies colours, fills the field
 * and wires clicks, so that order must hold. Each button reports to the LocationCallback and then
 * closes the dialog, while closing with the back key calls no callback.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import androidx.core.content.res.ResourcesCompat;

import cn.fenvaro.tools.soundmeter.R;

import app.storage.DeviceUtils;
import app.storage.DrawableTint;
import app.storage.InputFieldHelper;

public class LocationDialog extends AlertDialog implements View.OnClickListener{

    /**
     * Used only to bring up the soft keyboard for the name field once the window is open.
     */
    private Activity activity;
    private final Context context;
    private final boolean lightTheme;

    private LinearLayout rootLayout;
    private EditText nameEdit;
    private ImageView deleteIcon;
    private TextView titleText;

    private LinearLayout reLocateLayout;
    private ImageView reLocateIcon;
    private TextView reLocateText;

    private TextView cancelText;
    private TextView okText;

    /**
     * Initial text for the name field; it reaches the field only through applyColors, so it
     * appears because applyTheme runs during initWindow.
     */
    private String name;

    private LocationCallback listener;

    /**
     * No views exist yet, so everything is stored for onCreate; the dialog itself is built on
     * context, while activity is kept for the keyboard helper.
     */
    public LocationDialog(Activity activity, Context context, boolean lightTheme, String name, LocationCallback listener) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.lightTheme = lightTheme;
        this.name = name;
        this.listener = listener;
    }

    private void initWindow() {
        Window window = this.getWindow();
        // A transparent window background leaves the root layout's own background, set in
        // applyColors, as the visible dialog area.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenWidth = DeviceUtils.getScreenWidth(context);
        // The window takes 86% of the screen width, truncated by the int cast: a 1080 px screen
        // gives 928 px (from 928.8).
        attributes.width = (int) (screenWidth * 0.86);
        window.setAttributes(attributes);

        // Must run after bindViews, because applyColors writes to every looked-up view and also
        // puts the initial name into the field.
        applyTheme();
        nameEdit.setMaxLines(4);
        // AlertDialog windows can carry these flags, which keep an input method from attaching to
        // the dialog; clearing them lets the EditText take focus and the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard stays hidden when the window first appears, and the window pans rather than
        // resizes when it later opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Shows the keyboard 100 ms later, after the window has been laid out, instead of during
        // onCreate.
        new Handler().postDelayed(this::showKeyboard, 100);
        // When the field gains focus its prefilled text is all selected, so typing replaces it.
        nameEdit.setSelectAllOnFocus(true);
        // Hands the field, the delete icon and the OK button to InputFieldHelper together with the
        // theme flag.
        InputFieldHelper.bindClearButton(context, lightTheme, nameEdit, deleteIcon, okText, true);
        // Taps outside do not close the dialog, while the back key still cancels it without
        // reaching onClick or the callback.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);

        reLocateLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_location_ll_root);
        nameEdit = findViewById(R.id.dialog_location_et_name);
        deleteIcon = findViewById(R.id.dialog_location_iv_delete);
        titleText = findViewById(R.id.dialog_location_tv_title);
        reLocateLayout = findViewById(R.id.dialog_location_ll_re_locate);
        reLocateIcon = findViewById(R.id.dialog_location_iv_re_locate);
        reLocateText = findViewById(R.id.dialog_location_tv_re_locate);
        cancelText = findViewById(R.id.dialog_location_tv_cancel);
        okText = findViewById(R.id.dialog_location_tv_ok);
    }

    private void showKeyboard() {
        InputFieldHelper.focusAndShowKeyboard(nameEdit, activity);
    }

    /**
     * Sets backgrounds, text colours and tinted icons for one theme; both icons share iconTint,
     * and titleTextColor colours both the title and the typed name.
     */
    private void applyColors(int rootBgRes, int titleTextColor, int secondaryTextColor,
                             int iconTint, int okTextColor, int buttonBgRes) {
        rootLayout.setBackgroundResource(rootBgRes);
        // Loads a fresh drawable and tints it through DrawableTint before showing it; the relocate
        // icon below is handled the same way.
        Drawable deleteDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_input_clear, null);
        deleteDrawable = DrawableTint.tintDrawable(deleteDrawable, iconTint);
        deleteIcon.setImageDrawable(deleteDrawable);

        cancelText.setBackgroundResource(buttonBgRes);
        okText.setBackgroundResource(buttonBgRes);

        nameEdit.setTextColor(titleTextColor);
        titleText.setTextColor(titleTextColor);

        Drawable locateDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_camera_refresh, null);
        locateDrawable = DrawableTint.tintDrawable(locateDrawable, iconTint);
        reLocateIcon.setImageDrawable(locateDrawable);

        reLocateText.setTextColor(secondaryTextColor);
        cancelText.setTextColor(secondaryTextColor);
        okText.setTextColor(okTextColor);

        nameEdit.setText(name);
    }

    /**
     * Chooses the light or dark resource set from lightTheme; both branches fill the same six
     * roles of applyColors.
     */
    private void applyTheme() {
        if (lightTheme) {
            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.dark),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text),
                    context.getResources().getColor(R.color.dialog_theme_02_delete),
                    context.getResources().getColor(R.color.record_delete_theme_02_selected),
                    R.drawable.dialog_ripple_effect_border_light
            );
        } else {
            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text),
                    context.getResources().getColor(R.color.dialog_theme_04_delete),
                    context.getResources().getColor(R.color.record_delete_theme_04_selected),
                    R.drawable.dialog_ripple_effect_border_dark
            );
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch notifies the listener before dismissing, so the callback runs while the
        // dialog is still showing.
        if (v.getId() == R.id.dialog_location_ll_re_locate){
            listener.onReLocate();
            dismiss();
        } else if (v.getId() == R.id.dialog_location_tv_ok){
            // Passes the trimmed text: "  Home " becomes "Home", and an all-space entry arrives as
            // an empty string.
            listener.onConfirm(nameEdit.getText().toString().trim());
            dismiss();
        } else if (v.getId() == R.id.dialog_location_tv_cancel){
            listener.onCancel();
            dismiss();
        }

    }

    /**
     * Implemented by the caller; one method is called per button press.
     */
    public interface LocationCallback {
        void onReLocate();
        void onConfirm(String name);
        void onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before bindViews, or each findViewById returns null.
        this.setContentView(R.layout.dialog_location);

        bindViews();
        initWindow();
    }
}
