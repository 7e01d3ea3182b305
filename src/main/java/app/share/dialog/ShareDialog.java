/*
 * Shows a dialog that offers photo sharing or audio sharing, plus a close button. onCreate
 * inflates the layout, binds the views, then sizes the window and applies the light or dark
 * colors. Each click goes to the listener when it matches a share choice, and any click then
 * dismisses the dialog. The listener must be non-null whenever a share option can be pressed.
 */
package app.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import cn.fenvaro.tools.soundmeter.R;

import app.storage.DeviceUtils;
import app.storage.DrawableTint;

public class ShareDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private final boolean lightTheme;
    private final OnShareActionListener listener;

    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView photoShareView;
    private TextView audioShareView;
    private ImageView closeView;

    public interface OnShareActionListener {
        void onAudioShare();

        void onPhotoShare();
    }

    public ShareDialog(Context context, boolean lightTheme, OnShareActionListener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);

        // Binding has to come first, because applyTheme and the click wiring in initWindow use the
        // view fields and would throw a NullPointerException if they were still unset.
        bindViews();
        initWindow();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.ll_root);
        titleView = findViewById(R.id.tv_title);
        photoShareView = findViewById(R.id.tv_photo_share);
        audioShareView = findViewById(R.id.tv_audio_share);
        closeView = findViewById(R.id.iv_close);
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the root layout's own drawable visible,
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            int width = DeviceUtils.getScreenWidth(context);
            // The width is 82 percent of the screen, cut down to an int: for example, 1080 px
            // gives 1080 × 0.82 = 885.6, which becomes 885.
            params.width = (int) (width * 0.82f);
            window.setAttributes(params);
        }

        applyTheme();
        photoShareView.setOnClickListener(this);
        audioShareView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void applyTheme() {
        // Light mode pairs the white background with dark text; dark mode pairs the dark
        // background with white text.
        if (lightTheme) {
            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.dark),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text)
            );
        } else {
            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text)
            );
        }
    }

    private void applyColors(int bgResId, int textColor, int iconColor) {
        rootLayout.setBackgroundResource(bgResId);
        titleView.setTextColor(textColor);
        photoShareView.setTextColor(textColor);
        audioShareView.setTextColor(textColor);

        Drawable closeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_backup_close, null);
        // The close icon is tinted with the text color so it matches the title in both themes.
        closeView.setImageDrawable(DrawableTint.tintDrawable(closeDrawable, textColor));
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view identity; the close view matches neither branch, so it
        // only dismisses.
        if (view == photoShareView) {
            listener.onPhotoShare();
        } else if (view == audioShareView) {
            listener.onAudioShare();
        }
        dismiss();
    }
}
