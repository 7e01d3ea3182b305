/*
 * Dialog that asks for whichever of the camera and microphone permissions are still missing. The
 * caller passes in which ones are granted. onCreate sizes the window and applies a light or dark
 * set of colors and backgrounds. Tapping the authorize text dismisses the dialog and requests only
 * the missing permissions from the activity. The answer reaches the activity's permission callback
 * under REQUEST_CODE.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import app.storage.DeviceUtils;
import cn.fenvaro.tools.soundmeter.R;

/**
 * Explains why the camera screen needs the camera and the microphone; its button asks for the
 * ones not yet granted with request code 103.
 */
public class CameraPermissionDialog extends AlertDialog implements View.OnClickListener {
    /**
     * The activity matches this code in its permission result to know the answer belongs to this
     * dialog.
     */
    public static final int REQUEST_CODE = 103;

    private final Activity activity;
    /**
     * Used for resources and the screen width, while activity is the one that receives the
     * permission request.
     */
    private final Context context;
    private final boolean lightTheme;
    /**
     * Grant states are fixed at construction, so a change in them needs a new dialog.
     */
    private final boolean cameraGranted;
    private final boolean audioGranted;

    public CameraPermissionDialog(Activity activity, Context context, boolean lightTheme, boolean cameraGranted, boolean audioGranted) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.lightTheme = lightTheme;
        this.cameraGranted = cameraGranted;
        this.audioGranted = audioGranted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_camera_permission);
        LinearLayout rootLayout = findViewById(R.id.dialog_camera_permission_ll_root);
        TextView titleText = findViewById(R.id.dialog_camera_permission_tv_title);
        TextView descriptionText = findViewById(R.id.dialog_camera_permission_tv_des);
        TextView authorizeText = findViewById(R.id.dialog_camera_permission_tv_authorize);

        Window window = getWindow();
        // A transparent window background leaves the root layout's own background drawable as the
        // only visible frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The width is 86% of the screen, truncated: a 1080-pixel-wide screen gives 928.
        attributes.width = (int) (DeviceUtils.getScreenWidth(context) * 0.86);
        window.setAttributes(attributes);

        // Both branches style the same four views, so a newly themed view needs a line in each
        // branch.
        if (lightTheme) {
            rootLayout.setBackgroundResource(R.drawable.dialog_warning_method_white_bg);
            titleText.setTextColor(context.getResources().getColor(R.color.dark));
            descriptionText.setTextColor(context.getResources().getColor(R.color.dialog_theme_02_context_text));
            authorizeText.setTextColor(context.getResources().getColor(R.color.record_delete_theme_02_selected));
            authorizeText.setBackgroundResource(R.drawable.dialog_ripple_effect_border_light);
        } else {
            rootLayout.setBackgroundResource(R.drawable.dialog_warning_method_dark_bg);
            titleText.setTextColor(context.getResources().getColor(R.color.white));
            descriptionText.setTextColor(context.getResources().getColor(R.color.dialog_theme_04_context_text));
            authorizeText.setTextColor(context.getResources().getColor(R.color.record_delete_theme_04_selected));
            authorizeText.setBackgroundResource(R.drawable.dialog_ripple_effect_border_dark);
        }
        authorizeText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_camera_permission_tv_authorize) {
            // Dismissed first, so the dialog closes whatever the outcome of the request.
            dismiss();
            List<String> missing = new ArrayList<>();
            if (!cameraGranted) {
                missing.add(Manifest.permission.CAMERA);
            }
            if (!audioGranted) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            // With both permissions granted the list is empty and no request is made; otherwise
            // the camera comes before audio in the array.
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            }
        }
    }
}
