/*
 * Shows a themed dialog about location access with a single authorize button. onCreate inflates
 * the layout, bindViews finds the views, and initWindow sizes the window, colours it and wires the
 * button. On press the dialog closes and permissionType picks the next step: type 1 either
 * requests the coarse location permission or opens app settings, type 2 opens location settings
 * when the service is off, and other values only close the dialog. Before opening a settings
 * screen it raises the static LocationHelper.pendingRequest flag.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import cn.fenvaro.tools.soundmeter.R;

import java.lang.ref.WeakReference;

import app.storage.DrawableTint;
import app.storage.DeviceUtils;
import cn.fenvaro.tools.soundmeter.location.LocationHelper;

public class LocationPermissionDialog extends AlertDialog implements View.OnClickListener{

    private final Context context;
    private final boolean lightTheme;
    /**
     * 1 selects the permission path and 2 the location-service path in onClick; any other value
     * makes the button only dismiss.
     */
    private final int permissionType;

    private ConstraintLayout rootLayout;
    private ImageView icon;
    private TextView titleText;
    private TextView descriptionText;
    private TextView authorizeText;

    /**
     * The referent is read twice and must still be alive, and it must be an Activity because
     * onClick casts context to one.
     */
    public LocationPermissionDialog(WeakReference context, boolean lightTheme, int permissionType) {
        super((Context) context.get());
        this.context = (Context) context.get();
        this.lightTheme = lightTheme;
        this.permissionType = permissionType;
    }

    private void initWindow() {
        Window window = this.getWindow();
        // A transparent window background leaves the root layout's background as the visible
        // dialog area.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenWidth = DeviceUtils.getScreenWidth(context);
        // 86% of the screen width, truncated by the int cast: 1080 px gives 928 px.
        attributes.width = (int) (screenWidth * 0.86);
        window.setAttributes(attributes);

        // Needs the views found by bindViews, so it runs after it.
        applyTheme();

        authorizeText.setOnClickListener(this);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_location_permission_cl_root);
        icon = findViewById(R.id.dialog_location_permission_iv_location);
        titleText = findViewById(R.id.dialog_location_permission_tv_location_permission);
        descriptionText = findViewById(R.id.dialog_location_permission_tv_location_permission_des);
        authorizeText = findViewById(R.id.dialog_location_permission_tv_authorize);
    }

    /**
     * The icon is tinted with the title colour, so icon and heading match in both themes.
     */
    private void applyColors(int rootBgRes, int titleTextColor, int descTextColor, int authorizeTextColor) {
        rootLayout.setBackgroundResource(rootBgRes);

        titleText.setTextColor(titleTextColor);
        descriptionText.setTextColor(descTextColor);
        authorizeText.setTextColor(authorizeTextColor);

        Drawable iconDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_permission_location, null);
        iconDrawable = DrawableTint.tintDrawable(iconDrawable, titleTextColor);
        icon.setImageDrawable(iconDrawable);
    }

    /**
     * Both branches pass the same four roles; only the resources differ by theme.
     */
    private void applyTheme() {
        if (lightTheme) {
            applyColors(
                    R.drawable.dialog_warning_method_white_bg,
                    context.getResources().getColor(R.color.dark),
                    context.getResources().getColor(R.color.dialog_theme_02_context_text),
                    context.getResources().getColor(R.color.record_delete_theme_02_selected)
            );
        } else {
            applyColors(
                    R.drawable.dialog_warning_method_dark_bg,
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.dialog_theme_04_context_text),
                    context.getResources().getColor(R.color.record_delete_theme_04_selected)
            );
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_location_permission_tv_authorize) {
            // Dismisses first, so the dialog is gone before any permission prompt or settings
            // screen appears.
            dismiss();
            if (permissionType == 1) {
                // Needs an Activity-backed context for the cast. When the rationale flag is false
                // the code sends the user to app settings; when true it asks for the permission
                // directly.
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!shouldShowRequestPermissionRationale) {
                    // Raised before leaving for app settings; the same flag is raised on the
                    // location-settings path below.
                    LocationHelper.pendingRequest = true;
                    LocationHelper.openAppSettings(context);
                } else {
                    LocationHelper.requestPermission(context);
                }
            } else if (permissionType == 2) {
                // When the location service is already on, pressing authorize only closes the
                // dialog.
                if (!LocationHelper.isLocationServiceEnabled(context)) {
                    LocationHelper.pendingRequest = true;
                    LocationHelper.openLocationSettings(context);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_location_permission);

        bindViews();
        initWindow();
    }
}
