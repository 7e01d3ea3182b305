/*
 * Shows a captured photo or video passed in through the launching intent, with cancel, save and
 * share buttons, a light or dark theme, and an ad banner. onCreate secures the window, binds the
 * views, then setupViews reads preferences, picks the ad type, applies the theme and loads the
 * media in that order. For video, a VideoPlayer drives playback and reports when its controls
 * appear or hide, and the play button follows that state. Storage permission results can open a
 * dialog that leads to system settings. onDestroy releases the video player and whichever ad type
 * was loaded.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import ads.AdFreeChecker;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

import statusbar.StatusBarHelper;

import app.storage.DrawableTint;
import storage.PermissionIntents;
import app.storage.RateLimiter;
import storage.VideoPlayer;

public class CameraPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    private ImageView photoView;
    private RelativeLayout videoContainer;
    private VideoView videoView;
    private ImageView playButton;
    private ImageView cancelButton;
    private ImageView saveButton;
    private ImageView shareButton;
    private String filePath;
    private String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/SoundMeter/";
    private boolean isLight;
    private boolean isPhoto;
    private SharedPreferences preferences;
    private String relativeDir = "DCIM/SoundMeter/";
    private boolean hasStarted = false;

    private LinearLayout adContainer;
    public FrameLayout adFrame;

    private VideoPlayer videoPlayer;
    private boolean adFullscreen = false;
    /**
     * Set when the system still offers a rationale after a denial; a later denial without
     * rationale then clears it without showing the dialog.
     */
    private boolean permissionDeniedOnce;
    private boolean permissionRefused;

    private void showMedia() {
        // The path comes from the launching intent; with no path a failure toast is shown and
        // finish() is called, and the null checks below keep the rest of the method from using the
        // missing path.
        filePath = getIntent().getStringExtra("enter_camera_preview_filepath");
        if (filePath == null) {
            Toast.makeText(this, getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
            finish();
        }
        // When the extra is missing, the item is treated as a photo.
        isPhoto = getIntent().getBooleanExtra("enter_camera_preview_is_photo", true);
        if (isPhoto) {
            videoContainer.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            if (filePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                photoView.setImageBitmap(bitmap);
            }
        } else {
            photoView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            // The listener keeps the play button in step with the player's controls: it is shown
            // when the controls appear and hidden when they disappear.
            videoPlayer = new VideoPlayer(this, videoView, new VideoPlayer.Listener() {
                @Override
                public void onControlsShown() {
                    if (playButton.getVisibility() == View.GONE) {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onControlsHidden() {
                    if (playButton.getVisibility() == View.VISIBLE) {
                        playButton.setVisibility(View.GONE);
                    }
                }
            });
            videoPlayer.loadVideo(filePath);
        }
    }

    private void setupViews() {
        loadPreferences();
        // The stored counter alternates the ad type between visits: starting at 0 it is bumped to
        // 1 and a simple banner loads; on the next visit 1 is reset to 0 and a full banner loads,
        // and so on.
        int count = preferences.getInt("show_banner_number", 0);
        if (count == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadAd(true);
        } else {
            preferences.edit().putInt("show_banner_number", count + 1).apply();
            loadAd(false);
        }

        // Order matters: applyTheme reads isLight, which loadPreferences sets, and both it and
        // showMedia use views that bindViews has already looked up.
        applyTheme();
        showMedia();
        playButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLight = preferences.getBoolean("isLight", true);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.camera_preview_ll_root);
        photoView = findViewById(R.id.camera_preview_iv_photo);
        videoContainer = findViewById(R.id.camera_preview_rl_video_view);
        videoView = findViewById(R.id.camera_preview_video_view);
        playButton = findViewById(R.id.camera_preview_iv_video_view_play);
        cancelButton = findViewById(R.id.camera_preview_iv_save_cancel);
        saveButton = findViewById(R.id.camera_preview_iv_save);
        shareButton = findViewById(R.id.camera_preview_iv_share);
    }

    private void openRemoveAds() {
        Intent intent = new Intent(this, RemoveAdsActivity.class);
        startActivity(intent);
    }

    private void showPermissionDialog() {
        new CommonDialog(this, isLight, true, getString(R.string.hint), getString(R.string.storage_permission), getString(R.string.ok), new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                Intent intent = PermissionIntents.getPermissionSettingsIntent(CameraPreviewActivity.this);
                // Falls back to the generic settings intent when no permission-specific one is
                // available; any failure to start it is caught and printed, so the dialog just
                // closes.
                if (intent == null) {
                    intent = PermissionIntents.getDefaultSettingsIntent(CameraPreviewActivity.this);
                }
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    private void tintIcons(int color) {
        Drawable cancel = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_return, null);
        cancelButton.setImageDrawable(DrawableTint.tintDrawable(cancel, color));
        Drawable share = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_share, null);
        shareButton.setImageDrawable(DrawableTint.tintDrawable(share, color));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first denied permission is examined. Trace: a first denial with rationale sets
        // permissionDeniedOnce; a later denial without rationale sees the flag, so no dialog
        // appears and the flag is cleared; a further such denial then shows the settings dialog.
        if(102 == requestCode){
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        if(!permissionDeniedOnce && !permissionRefused){
                            showPermissionDialog();
                        }
                        permissionDeniedOnce = false;
                    } else {
                        permissionDeniedOnce = true;
                    }
                    break;
                }
            }
        }
    }

    private void applyTheme() {
        if (isLight) {
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            tintIcons(getResources().getColor(R.color.theme_02_default_text));
            // Only the light theme replaces the save button background; the dark theme leaves the
            // one from the layout.
            saveButton.setBackgroundResource(R.drawable.ic_circle_camera_operation_white_bg);
        } else {
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            tintIcons(getResources().getColor(R.color.white));
        }
    }

    private void initStatusBar() {
        StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
    }

    public void loadAd(boolean fullscreen) {
        adFullscreen = fullscreen; // 这里传递一个参数，如果是banner广告时传递false全屏广告传true,banner广告释放时应调用releaseSimpleBannerAd()全屏广告调用releaseBannerAd()
        // Only ad-free status is checked here, unlike the base activity, which also checks
        // restricted mode.
        if (!AdFreeChecker.isAdFree(this)) {
            adFrame = findViewById(R.id.fl_google_ad);
            // The ad goes into a fresh full-width container added to the frame, so releasing and
            // clearing the container leaves the frame itself in place.
            adContainer = new LinearLayout(getApplicationContext());
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adContainer.setLayoutParams(layoutParams);
            adFrame.addView(adContainer);
            // 类型为真时加载全屏广告
            if(fullscreen){
                AdsHelper.getInstance(getApplication()).showBannerAd(this, adContainer);
                // Only the full banner is registered with the activity lifecycle.
                AdsUtils.registerLifecycle(getLifecycle(), adFrame);
            }else {
                AdsHelper.getInstance(getApplication()).showSimpleBannerAd(getApplicationContext(), adContainer);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The click is ignored whenever RateLimiter.isWithinInterval(300) returns true.
        if (RateLimiter.isWithinInterval(300)) {
            return;
        }
        if (v.getId() == R.id.camera_preview_iv_video_view_play) {
            if (videoPlayer != null) {
                videoPlayer.togglePlayback(false);
            }
        } else if (v.getId() == R.id.camera_preview_video_view) {
            // A tap on the video itself toggles playback only while the play button is hidden, so
            // taps do not act while the controls are showing.
            if (videoPlayer != null && playButton.getVisibility() == View.GONE) {
                videoPlayer.togglePlayback(true);
            }
        } else if (v.getId() == R.id.camera_preview_iv_save_cancel) {
            finish();
        } else if (v.getId() == R.id.camera_preview_iv_save) {
            // The save and share buttons both open the remove-ads screen instead of acting on the
            // file.
            openRemoveAds();

        } else if (v.getId() == R.id.camera_preview_iv_share) {
            openRemoveAds();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is set and the secure flag is added before super.onCreate and
        // setContentView, so the window already carries them when content is attached.
        initStatusBar();
        // FLAG_SECURE keeps the window content out of screenshots and from appearing on non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        bindViews();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A video player exists only on the video path, so photos skip this release.
        if (!isPhoto) {
            if (videoPlayer != null) {
                videoPlayer.release(videoView);
            }
        }
        if (adContainer != null) {
            // The release call must match the show call used in loadAd, which is what adFullscreen
            // records.
            if(adFullscreen){
                AdsHelper.getInstance(getApplication()).releaseBannerAd(adContainer);
            }else {
                AdsHelper.getInstance(getApplication()).releaseSimpleBannerAd(adContainer);
            }
            adContainer.removeAllViews();
            adContainer = null;
        }

        // The frame is cleared separately because loadAd added the container to it.
        if (adFrame != null) {
            adFrame.removeAllViews();
            adFrame = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same keep-screen-on rule as the base activity; preferences is null only if setupViews
        // never ran.
        if (preferences != null && preferences.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
