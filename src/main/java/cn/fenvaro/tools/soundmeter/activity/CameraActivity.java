/*
 * Runs a camera screen that takes photos or records video with a sound-level watermark laid over
 * the output. CooCamera is opened during setup and reports back through cameraListener, which
 * picks sizes, starts the preview and, for video, hands recordListener to the recorder. The GL
 * renderer owns the preview SurfaceTexture and, while a recording runs, receives watermark bitmaps
 * from a 200 ms loop. recordListener turns amplitude samples into calibrated dB readings with
 * running min, average and max for WaterMarkView, and GeoListener results fill its location line.
 * Photo and video results both open CameraPreviewActivity with request code 166, and uiMode,
 * photoMode and recording decide which bars show and what the shutter does.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.camera.view.WaterMarkView;
import cn.fenvaro.tools.soundmeter.dialog.CameraPermissionDialog;
import cn.fenvaro.tools.soundmeter.dialog.LocationDialog;
import cn.fenvaro.tools.soundmeter.dialog.WaterMarkShowSettingDialog;
import cn.fenvaro.tools.soundmeter.location.LocationHelper;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import com.fenvaro.lib.cameracompat.AspectRatio;
import com.fenvaro.lib.cameracompat.CameraCapabilities;
import com.fenvaro.lib.cameracompat.CameraSettings;
import com.fenvaro.lib.cameracompat.CameraSize;
import com.fenvaro.lib.cameracompat.CooCamera;
import com.fenvaro.lib.cameracompat.PreviewProcessor;
import com.fenvaro.lib.cameracompat.VideoRecorder;
import com.fenvaro.promotion.ads.helper.AdsHelper;

import ads.AdFreeChecker;

import cameratools.CameraUtils;

import exif.ExifHelper;

import geo.GeoEvents;
import geo.GeoListener;
import geo.GeoResult;

import gl.CameraRenderer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

import statusbar.StatusBarHelper;

import utils.BitmapSaver;
import app.storage.DeviceUtils;
import app.storage.DrawableTint;
import app.storage.FormatHelper;
import app.storage.RateLimiter;
import app.storage.RecordFiles;
import storage.PermissionIntents;
import app.storage.ValueSmoother;

/**
 * 相机
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    private ImageView backView;
    private ImageView flipView;
    private ImageView flashView;
    private LinearLayout previewLayout;
    private FrameLayout previewRootLayout;
    /**
     * Hosts the preview through CameraRenderer, which redraws only when asked because the render
     * mode is RENDERMODE_WHEN_DIRTY.
     */
    private GLSurfaceView glSurfaceView;
    /**
     * Live overlay on the preview; its bitmap is captured once for each photo and every 200 ms
     * while a video is recorded.
     */
    private WaterMarkView waterMarkView;
    private LinearLayout bottomNavBar;
    private RelativeLayout topNavBar;
    private RelativeLayout switchModeLayout;
    private TextView modeLabel;
    private ImageView modeIcon;
    private TextView photoLabel;
    private TextView videoLabel;
    private LinearLayout recordTimeLayout;
    private ImageView recordingIcon;
    private TextView recordTimeText;
    private ConstraintLayout cameraNavBar;
    private ImageView cameraLayoutView;
    private ImageView cameraOperationView;
    private ImageView settingView;
    private ConstraintLayout recordingNavBar;
    private ImageView recordingCancelView;
    private ImageView recordingVideoView;
    private LinearLayout recordingOperationLayout;
    private ImageView recordingOperationView;
    /**
     * Layout picker panel shown in uiMode 3; not the same field as the int watermarkLayout below.
     */
    private ConstraintLayout waterMarkLayout;
    private TextView layoutText;
    private ImageView waterMarkHideView;
    private ImageView waterMarkLayoutOne;
    private ImageView waterMarkLayoutTwo;
    private ImageView waterMarkLayoutThree;
    private ImageView waterMarkLayoutFour;

    /**
     * Created on the main looper the first time updateWaterMarkPeriodically runs during a
     * recording; onDestroy clears its queue and sets it to null, which ends the repost loop.
     */
    private Handler handler;
    private CameraRenderer renderer;
    /**
     * Count of positive readings added into sumLevel; it is the divisor for avgLevel.
     */
    private int sampleCount = 0;
    /**
     * Filled once in onCameraReady and keyed by 4:3 or 16:9; for each ratio the last qualifying
     * size in list order is kept.
     */
    private final HashMap<AspectRatio, CameraSize> photoSizesByRatio = new HashMap<>();
    private final HashMap<AspectRatio, CameraSize> previewSizesByRatio = new HashMap<>();
    private final HashMap<AspectRatio, CameraSize> videoSizesByRatio = new HashMap<>();

    /**
     * 1 shows the idle camera bars, 2 the recording bars with the timer, and 3 the watermark
     * layout picker; see applyUiMode.
     */
    private int uiMode;

    /**
     * Device orientation in degrees as rounded by CameraUtils.roundOrientation; -1 until the first
     * reading arrives.
     */
    private int orientation = -1;
    /**
     * Selected watermark layout, 1 to 4, matching the four picker thumbnails.
     */
    private int watermarkLayout = 1;
    /**
     * Last location text shown on the watermark; passed to the location dialog and to
     * WaterMarkView.configure.
     */
    private String watermarkText = "";

    private boolean lightTheme;
    private boolean photoMode = true;
    private boolean recording = false;
    /**
     * Set when the user cancels a recording or leaves it with back, so onStopped deletes temporary
     * files instead of opening the preview.
     */
    private boolean stopRequested = false;
    /**
     * Tells onRequestPermissionsResult to forward results to LocationHelper; cleared whenever the
     * camera permission dialog is shown.
     */
    private boolean locationRequested = false;
    private boolean cameraPermissionGranted = false;
    private boolean audioPermissionGranted = false;
    /**
     * Set before the user is sent to system settings; each onResume then rechecks RECORD_AUDIO
     * until it is granted.
     */
    private boolean pendingSettingsReturn = false;
    /**
     * Set when a recording stopped because of onPause; the next onResume opens the preview for
     * filePath.
     */
    private boolean pendingPreview = false;
    /**
     * Lets only the first layoutPreview call pass true to updateOrientation.
     */
    private boolean firstPreviewLayout = true;
    /**
     * Set by the first preview layout: true when the preview area is not taller than 3:4; read
     * whenever a watermark layout is inflated.
     */
    private boolean landscape = false;
    /**
     * Makes the first amplitude update after a recording starts pass true to updateValues.
     */
    private boolean waterMarkPending = true;
    /**
     * 0 or 1, toggled by the flip button and returned by getCameraId; the flash button is enabled
     * only for 0.
     */
    private int cameraFacing = 0;
    // 0: off, 3: torch
    private int flashMode = 0;

    /**
     * Watermark content flags and formats, changed by the settings dialog and reapplied whenever a
     * layout is rebuilt.
     */
    private boolean showCurrentDb = true;
    private boolean showAvgMinMax = true;
    private boolean showDuration = true;
    private boolean showDate = true;
    private boolean showTime = true;
    private boolean showLocation = true;
    private boolean showGraph = true;
    private int dateFormat = 0;
    private int timeFormat = 0;
    /**
     * Path of the current or last video; read by onStopped and by onResume for a deferred preview.
     */
    private String filePath;
    /**
     * Orientation frozen when the encoder surface appears; passed to the video preview screen.
     */
    private int previewRotation;

    /**
     * True until the first positive reading of a recording; that reading seeds min, average and
     * max.
     */
    private boolean sampling = true;
    /**
     * Running statistics in calibrated dB; clearData resets them after every recording.
     */
    private float minLevel = 0f;
    private float avgLevel = 0f;
    private float maxLevel = 0f;
    private float sumLevel = 0f;
    private float currentLevel = 0f;

    private OrientationEventListener orientationListener;
    private CooCamera cooCamera;
    private SharedPreferences preferences;
    private SurfaceTexture previewTexture;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Holds adView; set only when the app is not ad-free.
     */
    public FrameLayout adContainer;
    private LinearLayout adView;
    /**
     * Picks which AdsHelper release call onDestroy makes, matching the show call chosen in
     * initBannerAd.
     */
    private boolean bannerAdEnabled = false;

    private void setupStatusBar() {
        StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
    }


    /**
     * Receives location events from GeoEvents. Most callbacks move to the UI thread before
     * touching the watermark view. It is registered after the first preview layout and
     * unregistered in onDestroy.
     */
    private final GeoListener locationListener = new GeoListener() {
        @Override
        public void onAddressResolved(String locationName) {
            super.onAddressResolved(locationName);
            runOnUiThread(()-> {
                waterMarkView.updateLocationIcon();
                // An empty name is reported as a failed fix, and the watermark keeps its earlier
                // text.
                if (!TextUtils.isEmpty(locationName)) {
                    setLocationText(locationName);
                } else {
                    Toast.makeText(CameraActivity.this, CameraActivity.this.getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onLocationReceived(GeoResult location) {
            // Builds a two-line label: sub-locality, or else locality, on the first line, then
            // street or else feature name on the second; with neither area known it uses the first
            // address line alone.
            runOnUiThread(()-> {
                if (location != null) {
                    try {
                        Address address = location.getAddress();
                        String addressName;
                        if (address.getSubLocality() != null) {
                            addressName = address.getSubLocality();
                            if (address.getThoroughfare() != null) {
                                addressName = addressName + "\n" + address.getThoroughfare();
                            } else if (address.getFeatureName() != null) {
                                addressName = addressName + "\n" + address.getFeatureName();
                            }
                        } else if (address.getLocality() != null) {
                            addressName = address.getLocality();
                            if (address.getThoroughfare() != null) {
                                addressName = addressName + "\n" + address.getThoroughfare();
                            } else if (address.getFeatureName() != null) {
                                addressName = addressName + "\n" + address.getFeatureName();
                            }
                        } else {
                            addressName = address.getAddressLine(0);
                        }
                        waterMarkView.updateLocationIcon();
                        setLocationText(addressName);
                    } catch (Exception e) {
                        // Any exception, including one from a null address, is reported as a
                        // failed fix.
                        Toast.makeText(CameraActivity.this, CameraActivity.this.getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                        waterMarkView.updateLocationIcon();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(CameraActivity.this, CameraActivity.this.getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                    waterMarkView.updateLocationIcon();
                }
            });
        }

        @Override
        public void onLocationFailed() {
            runOnUiThread(()-> {
                Toast.makeText(CameraActivity.this, CameraActivity.this.getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                waterMarkView.updateLocationIcon();
            });
        }

        @Override
        public void onLocatingStopped() {
            // Called on the calling thread, unlike the updates above that are posted with
            // runOnUiThread.
            waterMarkView.updateLocationIcon();
        }

        @Override
        public void onNetworkStateChanged(boolean isStart) {

        }

        @Override
        public void onLocatingStarted() {
            // Also not posted to the UI thread; shows the loading state on the location icon.
            waterMarkView.showLocationLoading();
        }

        @Override
        public void onGpsStateChanged(boolean isStart) {

        }
    };

    /**
     * The renderer reports its preview SurfaceTexture here. previewTexture is what
     * cameraListener.getSurfaceTexture hands to the camera, and CooCamera is told each time the
     * surface appears or goes away.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            previewTexture = surface;
            if (cooCamera != null) {
                cooCamera.setPreviewSurfaceAvailable(true);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            previewTexture = surface;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (cooCamera != null) {
                cooCamera.setPreviewSurfaceAvailable(false);
            }
            previewTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Link between CooCamera and the activity: it records the camera instance, fixes sizes and
     * formats before preview, supplies orientation and an output path for captures, and receives
     * taken pictures.
     */
    private final CooCamera.Callback cameraListener = new CooCamera.Callback() {
        @Override
        public void onCameraReady(int result) {
            // The camera may already be released when this arrives.
            if (cooCamera == null) {
                return;
            }
            CameraCapabilities capabilities = cooCamera.getCapabilities();
            if (capabilities == null) {
                return;
            }

            // The size tables are built only once, so any later onCameraReady call reuses them.
            if (photoSizesByRatio.isEmpty()) {
                List<CameraSize> sizes = capabilities.getPictureSizes();
                for (int i = 0; i < sizes.size(); i++) {
                    CameraSize size = sizes.get(i);
                    // Keeps sizes whose height reaches the screen width in pixels and whose ratio
                    // is 4:3 or 16:9. Example: on a 1080 px wide screen 1440x1080 qualifies and
                    // 1280x720 does not.
                    if (size.getHeight() >= getContext().getResources().getDisplayMetrics().widthPixels) {
                        if (AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.FourThree || AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.SixteenNine) {
                            photoSizesByRatio.put(AspectRatio.of(size.getWidth(), size.getHeight()), size);
                        }
                    }
                }
            }

            if (previewSizesByRatio.isEmpty()) {
                List<CameraSize> sizes = capabilities.getPreviewSizes();
                for (int i = 0; i < sizes.size(); i++) {
                    CameraSize size = sizes.get(i);
                    if (size.getHeight() >= getContext().getResources().getDisplayMetrics().widthPixels) {
                        if (AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.FourThree || AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.SixteenNine) {
                            previewSizesByRatio.put(AspectRatio.of(size.getWidth(), size.getHeight()), size);
                        }
                    }
                }
            }

            if (videoSizesByRatio.isEmpty()) {
                List<CameraSize> sizes = capabilities.getVideoSizes();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // largest sizes first
                    sizes.sort((o1, o2) -> o2.getWidth() * o2.getHeight() - o1.getWidth() * o1.getHeight());
                }
                // Because put overwrites, the largest-first order leaves the smallest qualifying
                // size for each ratio; below Android N the list order decides which one stays.
                for (int i = 0; i < sizes.size(); i++) {
                    CameraSize size = sizes.get(i);
                    if (size.getHeight() >= getContext().getResources().getDisplayMetrics().widthPixels) {
                        if (AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.FourThree || AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.SixteenNine) {
                            videoSizesByRatio.put(AspectRatio.of(size.getWidth(), size.getHeight()), size);
                        }
                    }
                }
            }
            // Starts the preview in whichever mode photoMode currently holds.
            cooCamera.startPreview(false, photoMode ? CooCamera.CameraMode.PHOTO : CooCamera.CameraMode.VIDEO);
        }

        @Override
        public void onShutter() {

        }

        @Override
        public void onFocusStateChanged(boolean isRecording) {

        }

        @Override
        public void configurePhotoSizes(CooCamera.PreviewConfig config) {
            // Runs only when some photo size qualified; with an empty table the camera keeps its
            // own sizes and no preview layout is posted.
            if (!photoSizesByRatio.isEmpty()) {
                if (photoSizesByRatio.get(AspectRatio.FourThree) != null) {
                    config.pictureWidth = photoSizesByRatio.get(AspectRatio.FourThree).getWidth();
                    config.pictureHeight = photoSizesByRatio.get(AspectRatio.FourThree).getHeight();
                }
                // Without a 4:3 preview size the preview size keeps what the config holds.
                if (previewSizesByRatio.get(AspectRatio.FourThree) != null) {
                    config.previewWidth = previewSizesByRatio.get(AspectRatio.FourThree).getWidth();
                    config.previewHeight = previewSizesByRatio.get(AspectRatio.FourThree).getHeight();
                }
                config.pictureFormat = ImageFormat.JPEG;
                // The on-screen box follows the picture size, not the preview size, so it has the
                // saved photo's aspect.
                postPreviewSize(new CameraSize(config.pictureWidth, config.pictureHeight));
            }
        }

        @Override
        public void configurePhoto(CooCamera.PhotoConfig config) {
            // May be -1 if no orientation reading has arrived yet.
            config.orientation = orientation;
        }

        @Override
        public void configureVideoSize(CooCamera.VideoSizeConfig config) {
            // Only the 4:3 entry is read; without one the video size keeps what the config holds.
            if (videoSizesByRatio.get(AspectRatio.FourThree) != null) {
                config.width = videoSizesByRatio.get(AspectRatio.FourThree).getWidth();
                config.height = videoSizesByRatio.get(AspectRatio.FourThree).getHeight();
                postPreviewSize(new CameraSize(config.width, config.height));
            }
        }

        @Override
        public void configureVideoRecording(CooCamera.RecordConfig config) {
            if (cooCamera == null) {
                return;
            }
            // Rotation from sensor and device orientation. Front camera: (sensor - device + 360) %
            // 360, e.g. sensor 270 and device 90 give 180. Back camera: (sensor + device) % 360,
            // e.g. 90 and 90 give 180.
            int rotation = 0;
            if (orientation != -1) {
                boolean isFront = 1 == cooCamera.getFacing(cameraFacing);
                rotation = cooCamera.getSensorOrientation(cameraFacing);
                if (isFront) {
                    rotation = (rotation - orientation + 360) % 360;
                } else {
                    rotation = (rotation + orientation) % 360;
                }
            } else {
                // An unknown orientation is stored as 0, so 0 is also the Camera2 hint and the
                // value later copied to previewRotation.
                orientation = 0;
            }

            // The Camera2 path takes the raw device orientation; the older API takes the computed
            // rotation.
            if (cooCamera.isCamera2Api()) {
                config.orientationHint = orientation;
            } else {
                config.orientationHint = rotation;
            }
            config.videoMode = CooCamera.VideoMode.NORMAL;
            // A new path for each recording; filePath is later read by onStopped and onResume to
            // open the preview.
            filePath = RecordFiles.createVideoFilePath(CameraActivity.this);
            config.outputPath = filePath;
            config.muteAudio = false;
            // Hands recordListener to the recorder, so its callbacks below drive the recording UI
            // and the statistics.
            config.recorderListener = recordListener;
        }

        @Override
        public void onPreviewSizeChanged(int width, int height) {

        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            // Marks the surface available again each time the camera asks for it.
            if (previewTexture != null && cooCamera != null) {
                cooCamera.setPreviewSurfaceAvailable(true);
            }
            return previewTexture;
        }

        @Override
        public void onCameraCreated(CooCamera camera) {
            cooCamera = camera;
        }

        @Override
        public void onCameraReleased(CooCamera camera) {
            cooCamera = null;
        }

        @Override
        public void onAutoFocusMoving(boolean isStarted) {

        }

        @Override
        public void onZoomStateChanged(boolean isStarted) {

        }

        @Override
        public void onCameraError(int error) {

        }

        @Override
        public PreviewProcessor.Callback getFrameCallback() {
            return null;
        }

        @Override
        public Context getContext() {
            return CameraActivity.this;
        }

        @Override
        public boolean usePreviewTexture() {
            return true;
        }

        @Override
        public Rect getPreviewRect() {
            Rect rect = new Rect();
            // The preview rectangle is the preview root's drawing area, which layoutPreview
            // resizes.
            previewRootLayout.getDrawingRect(rect);
            return rect;
        }

        // The rotation comes from the JPEG's EXIF data, not from the callback parameter; any
        // exception is logged and the picture is dropped.
        @Override
        public void onPictureTaken(byte[] data, int orientation) {
            try {
                int realOrientation = ExifHelper.toDegrees(ExifHelper.readOrientation(data));
                // Shadows the field filePath; it holds a time-based name that savePhoto passes on
                // to BitmapSaver.
                String filePath = CameraUtils.fileNameFor(System.currentTimeMillis());
                if (data != null) {
                    savePhoto(data, realOrientation, filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getDisplayRotation() {
           return CameraUtils.displayRotationToDegrees(getWindowManager().getDefaultDisplay().getRotation());
        }

        @Override
        public int getCameraId() {
            return cameraFacing;
        }
    };

    /**
     * Drives recording. Audio focus is requested in onPrepare and given back in onRelease. The
     * encoder surface is bound to the renderer while it exists, and amplitude and progress samples
     * feed the watermark.
     */
    private VideoRecorder.Listener recordListener = new VideoRecorder.Listener() {
        @Override
        public void onRelease() {
            if (audioManager != null) {
                // Gives back the focus requested in onPrepare.
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        @Override
        public void onInputSurfaceDestroyed(Surface surface) {
            recording = false;
            // Stops the 200 ms watermark loop before the renderer stops writing to the surface.
            cancelPendingCallbacks();
            renderer.stopRecording();
        }

        @Override
        public void onInputSurfaceCreated(Surface surface) {
            recording = true;
            updateRecordingIcon();
            renderer.startRecording(surface);
            // Freezes the orientation handed to the preview screen; the orientation listener
            // ignores changes while a video records.
            previewRotation = orientation;
            // The on-screen watermark stays paused for the whole recording and is resumed in
            // onStopped.
            waterMarkView.pause();
            updateWaterMarkPeriodically();
        }

        @Override
        public void onPrepare() {
            // Any focus change, gain or loss, stops a recording that is running; the focusChange
            // value is not examined.
            audioFocusListener = focusChange -> stopByFocusChange(focusChange);
            audioManager = (AudioManager) CameraActivity.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Requested as a transient gain on the music stream.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }

        @Override
        public void onStopped(VideoRecorder.VideoStopState stopState) {

            // Statistics are reset first, so the next recording starts again with sampling set to
            // true.
            clearData();

            if (uiMode != 1) {
                applyUiMode(1);
            }
            waterMarkView.resume();

            if (RecorderService.state != 1) {
                sendBroadcastWhenIdle();
            }

            // Stopped by onPause: the preview cannot open now, so onResume opens it from filePath.
            if (stopState == VideoRecorder.VideoStopState.VIDEO_STOP_BY_ON_PAUSE_STATE) {
                pendingPreview = true;
            } else {
                if (stopState == VideoRecorder.VideoStopState.VIDEO_STOP_ERROR_STATE) {
                    return;
                }
                if (filePath == null) {
                    return;
                }
                // Cancelled by the user: the temporary files are removed and the result is not
                // shown.
                if (stopRequested) {
                    cleanTemporaryFiles();
                    stopRequested = false;
                } else {
                    Intent intent = new Intent(CameraActivity.this, CameraPreviewActivity.class);
                    intent.putExtra("enter_camera_preview_filepath", filePath);
                    intent.putExtra("enter_camera_preview_is_photo", false);
                    intent.putExtra("enter_camera_preview_rotation", previewRotation);
                    // 166 is matched in onActivityResult, which cleans temporary files and resumes
                    // the watermark.
                    startActivityForResult(intent, 166);
                    waterMarkView.pause();
                }
            }
        }

        @Override
        public int getAmplitudeInterval() {
            // Amplitude is delivered every 200 ms.
            return 200;
        }

        @Override
        public void onAmplitude(int ratio) {
            // Converts amplitude to dB as 20 * log10(ratio), smooths it, then lifts higher bands:
            // below 70 unchanged, 70 to under 80 +5, 80 to under 85 +10, 85 and up +15. Example: a
            // smoothed 82 becomes 92 before calibration. Ratios outside 1 to 999999 leave the
            // level at 0, and the sample is skipped.
            float soundLevel = 0;
            if (ratio > 0 && ratio < 1000000) {
                ValueSmoother.updateSmoothed((float) Math.log10(ratio) * 20f);
                float db = ValueSmoother.smoothedValue;
                if (db < 70) {
                    soundLevel = db;
                } else if (db >= 70 && db < 80) {
                    soundLevel = db + 5;
                } else if (db >= 80 && db < 85) {
                    soundLevel = db + 10;
                } else if (db >= 85) {
                    soundLevel = db + 15;
                }
            }

            if (soundLevel > 0) {
                // The user's calibration offset, default 0, is added after banding.
                soundLevel = soundLevel + preferences.getFloat("calibrateValue", 0f);
                currentLevel = soundLevel;
                // Every positive reading counts toward the average; the first one also seeds min
                // and max.
                sumLevel += currentLevel;
                sampleCount++;
                if (sampling) {
                    minLevel = currentLevel;
                    avgLevel = currentLevel;
                    maxLevel = currentLevel;
                    sampling = false;
                } else {
                    if (currentLevel < minLevel) {
                        minLevel = currentLevel;
                    }
                    if (currentLevel > maxLevel) {
                        maxLevel = currentLevel;
                    }
                    // Running mean of all positive readings, e.g. readings 60, 70 and 80 give 70.
                    avgLevel = sumLevel / sampleCount;
                }
                // Only the first update after startRecordingDelayed passes true.
                if (waterMarkPending) {
                    waterMarkView.updateValues(preferences, currentLevel, avgLevel, minLevel, maxLevel, true);
                    waterMarkPending = false;
                } else {
                    waterMarkView.updateValues(preferences, currentLevel, avgLevel, minLevel, maxLevel, false);
                }
            }
        }

        @Override
        public void onProgress(long duration) {
            // Duration arrives in milliseconds and is truncated to whole seconds, e.g. 65999 ms is
            // passed as 65.
            recordTimeText.setText(FormatHelper.formatTime((int) (duration / 1000)));
            waterMarkView.setDuration((int) (duration / 1000));
        }

        // Puts the statistics back to their state before the first reading.
        private void clearData() {
            currentLevel = 0f;
            maxLevel = 0f;
            minLevel = 0f;
            avgLevel = 0f;
            sumLevel = 0f;
            sampleCount = 0;
            sampling = true;
        }

        // A focus-change stop is neither the pause state nor the error state, so onStopped opens
        // the preview unless stopRequested is set.
        private void stopByFocusChange(int focusChange) {
            if (cooCamera != null && cooCamera.isRecording()) {
                cooCamera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_FOCUS_CHANGE_STATE);
            }
        }
    };

    /**
     * Turns the layout thumbnails with the device, only while the picker is visible. 90 and 270
     * are shifted by -180, so 90 shows as -90 and 270 as 90; other values are used as they are.
     */
    private void updateWaterMarkRotation() {
        if (waterMarkLayout.getVisibility() == View.VISIBLE) {
            if (orientation == 90 || orientation == 270) {
                waterMarkLayoutOne.setRotation(orientation - 180);
                waterMarkLayoutTwo.setRotation(orientation - 180);
                waterMarkLayoutThree.setRotation(orientation - 180);
                waterMarkLayoutFour.setRotation(orientation - 180);
            } else {
                waterMarkLayoutOne.setRotation(orientation);
                waterMarkLayoutTwo.setRotation(orientation);
                waterMarkLayoutThree.setRotation(orientation);
                waterMarkLayoutFour.setRotation(orientation);
            }
        }
    }

    /**
     * Status bar colour and FLAG_SECURE are set before super.onCreate. FLAG_SECURE blocks
     * screenshots and display on non-secure screens. bindViews must run before initializeScreen,
     * which uses every view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupStatusBar();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        bindViews();
        initializeScreen();
    }

    /**
     * Releases the renderer, watermark view, queued handler work, location updates and ads. The
     * handler is set to null so a queued updateWaterMarkPeriodically cannot post again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.release();
        }
        if (waterMarkView != null) {
            waterMarkView.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (locationListener != null) {
            GeoEvents.unregister(locationListener);
            LocationHelper.getInstance().release();
        }
        if (adView != null) {
            // Releases the banner with the call that matches how it was shown.
            if(bannerAdEnabled){
                AdsHelper.getInstance(getApplication()).releaseBannerAd(adView);
            } else {
                AdsHelper.getInstance(getApplication()).releaseSimpleBannerAd(adView);
            }
            adView.removeAllViews();
            adView = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    /**
     * Turns orientation events back on, applies the keep-screen-on preference (default on),
     * rechecks audio after a trip to settings, opens a deferred video preview and resets the flash
     * icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }

        if (preferences != null && preferences.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Stays pending until RECORD_AUDIO is granted, so every resume checks it again.
        if (pendingSettingsReturn) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                audioPermissionGranted = false;
            } else {
                audioPermissionGranted = true;
                sendBroadcastWhenIdle();
                pendingSettingsReturn = false;
            }
        }

        // Handles a recording that stopped during onPause.
        if (pendingPreview) {
            pendingPreview = false;
            Intent intent = new Intent(CameraActivity.this, CameraPreviewActivity.class);
            intent.putExtra("enter_camera_preview_filepath", filePath);
            intent.putExtra("enter_camera_preview_is_photo", false);
            intent.putExtra("enter_camera_preview_rotation", previewRotation);
            startActivityForResult(intent, 166);
            waterMarkView.pause();
        }

        // Only the field and the icon change here; no setting is sent to the camera.
        resetFlashToOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Orientation events stop while paused and start again in onResume.
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location permission results are forwarded only while a location request is marked.
        if (locationRequested) {
            LocationHelper.getInstance().onRequestPermissionsResult(new WeakReference<>(this), requestCode, grantResults, lightTheme);
        }
        if (CameraPermissionDialog.REQUEST_CODE == requestCode) {
            // Walks the results. Any granted entry marks both camera and audio as granted and may
            // send the idle broadcast; the first denied entry ends the loop.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (!cameraPermissionGranted) {
                        cameraPermissionGranted = true;
                        if (audioPermissionGranted) {
                            sendBroadcastWhenIdle();
                        }
                    }
                    if (!audioPermissionGranted) {
                        audioPermissionGranted = true;
                        sendBroadcastWhenIdle();
                    }
                } else {
                    // Denied with no rationale to show, so the system will not prompt again: opens
                    // the app's permission settings, or general settings if that intent is null,
                    // and marks a recheck for onResume.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Intent intent = PermissionIntents.getPermissionSettingsIntent(this);

                        if (intent == null) {
                            intent = PermissionIntents.getDefaultSettingsIntent(this);
                        }

                        try {
                            pendingSettingsReturn = true;
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise the permission dialog is shown again.
                        checkAudioPermissions();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the layout picker, then stops a running recording as a cancel, and
        // only otherwise leaves the screen.
        if (waterMarkLayout.getVisibility() == View.VISIBLE) {
            waterMarkLayout.setVisibility(View.GONE);
            if (bottomNavBar.getVisibility() == View.GONE) {
                bottomNavBar.setVisibility(View.VISIBLE);
            }
        } else if (recordingNavBar.getVisibility() == View.VISIBLE) {
            if (cooCamera != null) {
                // Marks the stop as a cancel, so onStopped deletes temporary files instead of
                // opening the preview.
                stopRequested = true;
                cooCamera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_SHUTTER_STATE);
            }
            if (uiMode != 1) {
                applyUiMode(1);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Drops the click when RateLimiter reports it within 300 ms, which keeps double taps from
        // starting two actions.
        if (RateLimiter.isWithinInterval(300L)) {
            return;
        }
        if (view.getId() == R.id.camera_iv_back) {
            finish();
        } else if (view.getId() == R.id.camera_iv_flip) {
            if (!checkCameraPermission()) {
                return;
            }
            if (cooCamera == null) {
                return;
            }
            // Alternates facing between 0 and 1. The flash button is enabled only for 0 and dimmed
            // to half alpha otherwise; returning to 0 with torch mode set applies it again after a
            // 500 ms delay.
            cameraFacing = (cameraFacing + 1) % 2;
            cooCamera.switchCamera(cameraFacing);
            if (cameraFacing == 0) {
                if (!flashView.isEnabled()) {
                    flashView.setEnabled(true);
                    flashView.setAlpha(1.0f);
                }
                if (flashMode == 3) {
                    new Handler().postDelayed(this::restoreFlash, 500);
                }
            } else {
                if (flashView.isEnabled()) {
                    flashView.setEnabled(false);
                    flashView.setAlpha(0.5f);
                }
            }
        } else if (view.getId() == R.id.camera_iv_flash) {
            toggleFlash();
        } else if (view.getId() == R.id.camera_tv_photo) {
            switchCaptureMode(true, true);
        } else if (view.getId() == R.id.camera_tv_video) {
            switchCaptureMode(false, true);
        } else if (view.getId() == R.id.camera_iv_camera_layout) {
            // Shows the watermark layout picker (uiMode 3).
            applyUiMode(3);
        } else if (view.getId() == R.id.camera_iv_camera_operation) {
            // Both capture modes need camera and audio permission; otherwise the permission dialog
            // is shown.
            if (cameraPermissionGranted && audioPermissionGranted) {
                if (photoMode) {
                    if (cooCamera != null) {
                        // The JPEG comes back through onPictureTaken.
                        cooCamera.takePicture(false);
                    }
                } else {
                    // Video start: broadcast first, reset the watermark values, then start
                    // recording 200 ms later in startRecordingDelayed.
                    sendBroadcastWhenRunning();
                    waterMarkView.resetValues();
                    new Handler().postDelayed(this::startRecordingDelayed, 200L);
                }
            } else {
                checkAudioPermissions();
            }
        } else if (view.getId() == R.id.camera_iv_show_setting) {
            showWaterMarkSettingDialog();
        } else if (view.getId() == R.id.camera_iv_recording_video_cancel) {
            if (cooCamera != null) {
                // Cancel: stopRequested makes onStopped discard the result.
                stopRequested = true;
                cooCamera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_SHUTTER_STATE);
            }
        } else if (view.getId() == R.id.camera_iv_recording_video) {
            if (cooCamera != null) {
                // Finish: without stopRequested, onStopped opens the preview.
                cooCamera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_SHUTTER_STATE);
            }
        } else if (view.getId() == R.id.camera_iv_recording_video_operation) {
            if (cooCamera != null) {
                // Pause and resume toggle; recording mirrors the state so the icon and the
                // watermark loop follow it.
                if (recording) {
                    cooCamera.pauseRecording();
                    recording = false;
                } else {
                    cooCamera.resumeRecording();
                    recording = true;
                }
                updateRecordingIcon();
            }
        } else if (view.getId() == R.id.camera_iv_water_mark_hide) {
            applyUiMode(1);
        } else if (view.getId() == R.id.camera_iv_water_mark_layout_one) {
            // Choosing the layout already selected does nothing.
            if (watermarkLayout != 1) {
                selectWaterMarkLayout(1);
            }
        } else if (view.getId() == R.id.camera_iv_water_mark_layout_two) {
            if (watermarkLayout != 2) {
                selectWaterMarkLayout(2);
            }
        } else if (view.getId() == R.id.camera_iv_water_mark_layout_three) {
            if (watermarkLayout != 3) {
                selectWaterMarkLayout(3);
            }
        } else if (view.getId() == R.id.camera_iv_water_mark_layout_four) {
            if (watermarkLayout != 4) {
                selectWaterMarkLayout(4);
            }
        }
    }

    /**
     * Looks up every view the activity uses; must run after setContentView.
     */
    private void bindViews() {
        rootLayout = this.findViewById(R.id.camera_ll_root);
        backView = this.findViewById(R.id.camera_iv_back);
        flipView = this.findViewById(R.id.camera_iv_flip);
        flashView = this.findViewById(R.id.camera_iv_flash);
        previewLayout = this.findViewById(R.id.camera_ll_camera_preview);
        previewRootLayout = this.findViewById(R.id.camera_preview_root_layout);
        glSurfaceView = this.findViewById(R.id.camera_gl_surface_view);
        waterMarkView = this.findViewById(R.id.camera_water_mark_view);
        bottomNavBar = this.findViewById(R.id.camera_ll_bottom_nav_bar);
        topNavBar = this.findViewById(R.id.camera_rl_nav_bar_top);
        switchModeLayout = this.findViewById(R.id.camera_rl_switch_mode);
        modeLabel = this.findViewById(R.id.camera_tv_is_show_photo);
        modeIcon = this.findViewById(R.id.camera_iv_is_show_photo);
        photoLabel = this.findViewById(R.id.camera_tv_photo);
        videoLabel = this.findViewById(R.id.camera_tv_video);
        recordTimeLayout = this.findViewById(R.id.camera_ll_record_time);
        recordingIcon = this.findViewById(R.id.camera_iv_recording_icon);
        recordTimeText = this.findViewById(R.id.camera_tv_record_time);
        cameraNavBar = this.findViewById(R.id.camera_cl_nav_bar_camera);
        cameraLayoutView = this.findViewById(R.id.camera_iv_camera_layout);
        cameraOperationView = this.findViewById(R.id.camera_iv_camera_operation);
        settingView = this.findViewById(R.id.camera_iv_show_setting);
        recordingNavBar = this.findViewById(R.id.camera_cl_nav_bar_recording_video);
        recordingCancelView = this.findViewById(R.id.camera_iv_recording_video_cancel);
        recordingVideoView = this.findViewById(R.id.camera_iv_recording_video);
        recordingOperationLayout = this.findViewById(R.id.camera_ll_recording_video_operation);
        recordingOperationView = this.findViewById(R.id.camera_iv_recording_video_operation);
        waterMarkLayout = this.findViewById(R.id.camera_cl_water_mark_layout);
        layoutText = this.findViewById(R.id.camera_tv_layout);
        waterMarkHideView = this.findViewById(R.id.camera_iv_water_mark_hide);
        waterMarkLayoutOne = this.findViewById(R.id.camera_iv_water_mark_layout_one);
        waterMarkLayoutTwo = this.findViewById(R.id.camera_iv_water_mark_layout_two);
        waterMarkLayoutThree = this.findViewById(R.id.camera_iv_water_mark_layout_three);
        waterMarkLayoutFour = this.findViewById(R.id.camera_iv_water_mark_layout_four);
    }

    /**
     * Marks layout 1 as selected, wires the location icon and location text taps, then inflates
     * layout 1 for the current landscape value.
     */
    private void setupWaterMarkView() {
        waterMarkLayoutOne.setImageResource(lightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
        waterMarkView.setWaterMarkViewClickListener(new WaterMarkView.WaterMarkViewClickListener() {
            @Override
            public void onLocationIconClick() {
                // Without location permission, marks the request so the permission result reaches
                // LocationHelper; startLocating is called in both cases.
                if (!LocationHelper.getInstance().hasPermission(CameraActivity.this)) {
                    if (!locationRequested) {
                        locationRequested = true;
                    }
                }
                LocationHelper.getInstance().startLocating(new WeakReference<>(CameraActivity.this), lightTheme);
            }

            @Override
            public void onLocationTextClick() {
                showLocationDialog();
            }
        });
        waterMarkView.inflateLayout(1, landscape);
        waterMarkView.resume();
    }

    /**
     * Order: mode labels, first-layout listener, then orientation listener, renderer and camera
     * open, and last the idle bars.
     */
    private void setupCamera() {
        switchCaptureMode(true, false);

        setupPreviewLayoutListener();

        setupOrientationListener();

        applyUiMode(1);
    }

    private void setupPreviewLayoutListener() {
        ViewTreeObserver previewViewObserver = previewLayout.getViewTreeObserver();
        previewViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once: the listener removes itself on the first layout.
                previewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int previewWidth = previewLayout.getWidth();
                int previewHeight = previewLayout.getHeight();

                int width = DeviceUtils.getScreenWidth(CameraActivity.this);
                int height;

                // Preview area taller than 3:4: full screen width with a 4:3 height, e.g. 1080
                // wide gives 1440 high. Otherwise the height fills the area and the width is 3/4
                // of it, e.g. 1200 high gives 900 wide, and landscape is set.
                if (previewWidth * 4 < previewHeight * 3) {
                    height = width * 4 / 3;
                    landscape = false;
                } else {
                    width = previewHeight * 3 / 4;
                    height = previewHeight;
                    landscape = true;
                }

                LinearLayout.LayoutParams previewRootLayoutParams = (LinearLayout.LayoutParams) previewRootLayout.getLayoutParams();
                previewRootLayoutParams.width = width;
                previewRootLayoutParams.height = height;
                previewRootLayout.setLayoutParams(previewRootLayoutParams);
                // The watermark view is set up only after `landscape` is known, because
                // inflateLayout reads it. Location listening also starts only after this first
                // layout.
                setupWaterMarkView();
                GeoEvents.register(locationListener);
                if (LocationHelper.getInstance().hasPermission(CameraActivity.this)) {
                    LocationHelper.getInstance().startLocating(new WeakReference<>(CameraActivity.this), lightTheme);
                }
            }
        });
    }

    /**
     * Builds the orientation listener, then the GL renderer with the texture listener, then opens
     * the camera. The renderer comes first because cameraListener.getSurfaceTexture returns the
     * texture the renderer reports.
     */
    private void setupOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int angle) {
                // While a video records the orientation stays fixed, so the watermark and the
                // recorded rotation keep their values from the start.
                if (!photoMode) {
                    if (recording) {
                        return;
                    }
                }
                if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Normalises the angle into 0 to 359 and rounds it against the current
                // orientation.
                int newOrientation = CameraUtils.roundOrientation((angle + 360) % 360, orientation);
                if (orientation != newOrientation) {
                    orientation = newOrientation;
                    if (waterMarkView.getVisibility() == View.VISIBLE) {
                        waterMarkView.updateOrientation(orientation, false);
                    }
                    updateWaterMarkRotation();
                }
            }
        };

        renderer = new CameraRenderer(glSurfaceView, surfaceTextureListener);

        // OpenGL ES 2 context; this must be set before setRenderer, and the render mode after it.
        glSurfaceView.setEGLContextClientVersion(2);

        glSurfaceView.setRenderer(renderer);

        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // cooCamera is set only when onCameraCreated arrives on cameraListener.
        CooCamera.open(this, cameraListener);
    }

    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Light theme is the default.
        lightTheme = preferences.getBoolean("isLight", true);
    }

    /**
     * Theme colours for the window, bars, labels and buttons; icons are tinted through tintIcons.
     */
    private void applyThemeColors() {
        if (lightTheme) {
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            modeIcon.setImageResource(R.drawable.ic_circle_black);
            photoLabel.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
            videoLabel.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
            recordTimeText.setTextColor(getResources().getColor(R.color.camera_dark_text_color));
            cameraOperationView.setBackgroundResource(R.drawable.ic_camera_operation_btn_light);
            recordingVideoView.setBackgroundResource(R.drawable.ic_circle_camera_operation_white_bg);
            recordingOperationLayout.setBackgroundResource(R.drawable.ic_circle_camera_operation_white_bg);
            tintIcons(getResources().getColor(R.color.theme_02_default_text));
        } else {
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            modeIcon.setImageResource(R.drawable.ic_circle_white);
            photoLabel.setTextColor(getResources().getColor(R.color.camera_light_text_color));
            videoLabel.setTextColor(getResources().getColor(R.color.camera_light_text_color));
            recordTimeText.setTextColor(getResources().getColor(R.color.camera_light_text_color));
            cameraOperationView.setBackgroundResource(R.drawable.ic_circle_camera);
            recordingOperationLayout.setBackgroundResource(R.drawable.ic_circle_recording_video_operation_bg);
            tintIcons(getResources().getColor(R.color.white));
        }
    }

    /**
     * Each icon gets a fresh drawable from resources before it is tinted.
     */
    private void tintIcons(int color) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_cancel, null);
        backView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_flip, null);
        flipView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash, null);
        flashView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_layout, null);
        cameraLayoutView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_setting, null);
        settingView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_return, null);
        recordingCancelView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_home_pack_up, null);
        waterMarkHideView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        modeLabel.setTextColor(color);
        layoutText.setTextColor(color);
    }

    /**
     * Alternates banner kinds across launches: a stored 0 becomes 1 with the simple banner, a
     * stored 1 becomes 0 with the full banner. Permissions are then checked, the theme applied,
     * the camera set up and clicks wired.
     */
    private void initializeScreen() {
         loadPreferences();
        int showNumber = preferences.getInt("show_banner_number", 0);
        if(showNumber == 1){
            preferences.edit().putInt("show_banner_number", 0).apply();
            initBannerAd(true);
        } else {
            preferences.edit().putInt("show_banner_number", ++showNumber).apply();
            initBannerAd(false);
        }

        checkAudioPermissions();

        applyThemeColors();

        setupCamera();

        backView.setOnClickListener(this);
        flipView.setOnClickListener(this);
        flashView.setOnClickListener(this);
        photoLabel.setOnClickListener(this);
        videoLabel.setOnClickListener(this);
        cameraLayoutView.setOnClickListener(this);
        cameraOperationView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        recordingCancelView.setOnClickListener(this);
        recordingVideoView.setOnClickListener(this);
        recordingOperationView.setOnClickListener(this);
        waterMarkHideView.setOnClickListener(this);
        waterMarkLayoutOne.setOnClickListener(this);
        waterMarkLayoutTwo.setOnClickListener(this);
        waterMarkLayoutThree.setOnClickListener(this);
        waterMarkLayoutFour.setOnClickListener(this);
    }

    /**
     * Fits the preview root to the size's aspect. In portrait the width stays and height =
     * size.width * width / size.height, e.g. 4000x3000 in 1080 px gives 1440. In landscape the
     * height stays and width = size.height * height / size.width.
     */
    private void layoutPreview(CameraSize size) {
        int containerWidth = previewLayout.getWidth();
        int containerHeight = previewLayout.getHeight();
        if (!landscape) {
            containerHeight = size.getWidth() * containerWidth / size.getHeight();
        } else {
            containerWidth = size.getHeight() * containerHeight / size.getWidth();
        }
        LinearLayout.LayoutParams previewRootLayoutParams = (LinearLayout.LayoutParams) previewRootLayout.getLayoutParams();
        previewRootLayoutParams.width = containerWidth;
        previewRootLayoutParams.height = containerHeight;
        previewRootLayout.setLayoutParams(previewRootLayoutParams);
        // Only the very first layout passes true to updateOrientation.
        if (firstPreviewLayout) {
            firstPreviewLayout = false;
            waterMarkView.updateOrientation(orientation, true);
        } else {
            waterMarkView.updateOrientation(orientation, false);
        }
    }

    /**
     * Changes the camera mode only when it differs; the flash is reset first, and the visible
     * label names the other mode as the tap target.
     */
    private void switchCaptureMode(boolean isPhoto, boolean doCheckPermission) {
        if (doCheckPermission && !checkCameraPermission()) {
            return;
        }

        if (cooCamera == null) {
            return;
        }

        resetFlashToOff();

        if (photoMode != isPhoto) {
            cooCamera.switchMode(false, isPhoto ? CooCamera.CameraMode.PHOTO : CooCamera.CameraMode.VIDEO);
        }
        photoMode = isPhoto;
        if (isPhoto) {
            if (photoLabel.getVisibility() == View.VISIBLE) {
                photoLabel.setVisibility(View.GONE);
            }
            if (videoLabel.getVisibility() == View.GONE) {
                videoLabel.setVisibility(View.VISIBLE);
            }
            modeLabel.setText(R.string.photo);
            cameraOperationView.setImageDrawable(null);
        } else {
            if (videoLabel.getVisibility() == View.VISIBLE) {
                videoLabel.setVisibility(View.GONE);
            }
            if (photoLabel.getVisibility() == View.GONE) {
                photoLabel.setVisibility(View.VISIBLE);
            }
            modeLabel.setText(R.string.video);
            cameraOperationView.setImageResource(R.drawable.ic_camera_video);
        }
    }

    private void savePhoto(byte[] bytes, int orientation, String fileName) {
        // The watermark is captured at the device orientation, with -1 treated as 0; the
        // orientation parameter is the EXIF rotation for the photo.
        Bitmap bitmap = waterMarkView.captureBitmap(Math.max(this.orientation, 0), false);
        if (bitmap == null) {
            return;
        }
        bitmap = composePhoto(bytes, orientation, bitmap);
        if (bitmap == null) {
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
        } else {
            // A null path means the save failed, and nothing more happens.
            String filePath = BitmapSaver.save(this, bitmap, fileName, false);
            if (filePath != null) {
                try {
                    Intent intent = new Intent(CameraActivity.this, CameraPreviewActivity.class);
                    intent.putExtra("enter_camera_preview_filepath", filePath);
                    intent.putExtra("enter_camera_preview_is_photo", true);
                    // The preview screen gets the device orientation, not the EXIF rotation.
                    intent.putExtra("enter_camera_preview_rotation", this.orientation);
                    startActivityForResult(intent, 166);
                    waterMarkView.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Repeats every 200 ms once started. While recording it captures the watermark at rotation 0
     * and hands it to the renderer; while paused it only reposts. It stops when
     * cancelPendingCallbacks or onDestroy clears the queue.
     */
    private void updateWaterMarkPeriodically() {
        if (recording) {
            if (handler == null) {
                handler = new Handler(getMainLooper());
            }
            Bitmap bitmap = waterMarkView.captureBitmap(0, true);
            if (bitmap != null) {
                renderer.setWaterMarkBitmap(bitmap);
            }
        }
        if (handler != null) {
            handler.postDelayed(this::updateWaterMarkPeriodically, 200);
        }
    }

    /**
     * Reads the current camera settings, changes only the flash mode and applies them; does
     * nothing when the camera or its settings are missing.
     */
    private void applyFlashMode(int flashMode) {
        CameraCapabilities.FlashMode mode = flashModeFor(flashMode);
        if (cooCamera != null) {
            CameraSettings parameters = cooCamera.getSettings();
            if (parameters != null) {
                parameters.setFlashMode(mode);
                cooCamera.applySettings(parameters);
            }
        }
    }

    /**
     * 3 maps to torch; any other value maps to off.
     */
    private CameraCapabilities.FlashMode flashModeFor(int flashMode) {
        CameraCapabilities.FlashMode mode = CameraCapabilities.FlashMode.OFF;
        if (flashMode == 3) {
            mode = CameraCapabilities.FlashMode.TORCH;
        }
        return mode;
    }

    /**
     * Toggles between 0 and 3, applies it to the camera and swaps the icon, tinted for the theme.
     */
    private void toggleFlash() {
        if (!checkCameraPermission()) {
            return;
        }
        if (flashMode == 3) {
            flashMode = 0;
        } else {
            flashMode = 3;
        }
        applyFlashMode(flashMode);
        int color = lightTheme ? getResources().getColor(R.color.dark) : getResources().getColor(R.color.white);
        Drawable drawable;
        if (flashMode == 0) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash, null);
        } else {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash_on, null);
        }
        flashView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
    }

    /**
     * Puts the field and the icon back to off; unlike toggleFlash it sends nothing to the camera.
     */
    private void resetFlashToOff() {
        if (flashMode == 3) {
            flashMode = 0;
            int color = lightTheme ? getResources().getColor(R.color.dark) : getResources().getColor(R.color.white);
            Drawable drawable;

            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash, null);
            flashView.setImageDrawable(DrawableTint.tintDrawable(drawable, color));
        }
    }

    private void postPreviewSize(CameraSize size) {
        // The layout change is posted to the UI thread whatever thread the camera callback runs
        // on.
        runOnUiThread(() -> layoutPreview(size));
    }

    private void showLocationDialog() {
        // A confirmed non-empty name replaces the location text. Re-locate marks the request and
        // starts locating again.
        new LocationDialog(this, this, lightTheme, watermarkText, new LocationDialog.LocationCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String locationName) {
                if (!TextUtils.isEmpty(locationName)) {
                    setLocationText(locationName);
                }
            }

            @Override
            public void onReLocate() {
                if (!locationRequested) {
                    locationRequested = true;
                }
                LocationHelper.getInstance().startLocating(new WeakReference<>(CameraActivity.this), lightTheme);
            }
        }).show();
    }

    private void showWaterMarkSettingDialog() {
        // The dialog starts from the current flags and reports back through
        // applyWaterMarkSettings.
        new WaterMarkShowSettingDialog(this, lightTheme, showCurrentDb, showAvgMinMax, showDuration, showDate, dateFormat, showTime, timeFormat, showLocation, showGraph, this::applyWaterMarkSettings).show();
    }

    /**
     * Rebuilds the watermark view for the new layout and reapplies every current setting, then
     * moves the selection mark to that thumbnail.
     */
    private void selectWaterMarkLayout(int layout) {
        watermarkLayout = layout;
        waterMarkView.pause();
        waterMarkView.removeAllViews();
        waterMarkView.inflateLayout(watermarkLayout, landscape);
        waterMarkView.resume();
        waterMarkView.configure(showCurrentDb, showAvgMinMax, showDuration, showDate, dateFormat, showTime, timeFormat, showLocation, showGraph, watermarkText, true);
        if (layout == 1) {
            waterMarkLayoutOne.setImageResource(lightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutTwo.setImageDrawable(null);
            waterMarkLayoutThree.setImageDrawable(null);
            waterMarkLayoutFour.setImageDrawable(null);
        } else if (layout == 2) {
            waterMarkLayoutTwo.setImageResource(lightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutOne.setImageDrawable(null);
            waterMarkLayoutThree.setImageDrawable(null);
            waterMarkLayoutFour.setImageDrawable(null);
        } else if (layout == 3) {
            waterMarkLayoutThree.setImageResource(lightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutTwo.setImageDrawable(null);
            waterMarkLayoutOne.setImageDrawable(null);
            waterMarkLayoutFour.setImageDrawable(null);
        } else if (layout == 4) {
            waterMarkLayoutFour.setImageResource(lightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutTwo.setImageDrawable(null);
            waterMarkLayoutThree.setImageDrawable(null);
            waterMarkLayoutOne.setImageDrawable(null);
        }
    }

    /**
     * Stores the dialog's choices so a later layout change reapplies them, then updates the view
     * with false as the last argument, where selectWaterMarkLayout passes true.
     */
    private void applyWaterMarkSettings(boolean isShowCurrentDb, boolean isShowAvgMinMax, boolean isShowDuration, boolean isShowDate, int selectedDateFormat, boolean isShowTime, int selectedTimeFormat, boolean isShowLocation, boolean isShowGraph) {
        showCurrentDb = isShowCurrentDb;
        showAvgMinMax = isShowAvgMinMax;
        showDuration = isShowDuration;
        showDate = isShowDate;
        dateFormat = selectedDateFormat;
        showTime = isShowTime;
        timeFormat = selectedTimeFormat;
        showLocation = isShowLocation;
        showGraph = isShowGraph;
        waterMarkView.configure(isShowCurrentDb, isShowAvgMinMax, isShowDuration, isShowDate, selectedDateFormat, isShowTime, selectedTimeFormat, isShowLocation, isShowGraph, watermarkText, false);
    }

    /**
     * The second argument is true only for the first location text; empty names are ignored, so
     * the last good text stays.
     */
    private void setLocationText(String locationName) {
        if (!TextUtils.isEmpty(locationName)) {
            waterMarkView.setLocation(locationName, TextUtils.isEmpty(watermarkText));
            watermarkText = locationName;
        }
    }

    /**
     * Refreshes the camera flag. If it is missing, shows the dialog with camera marked missing and
     * audio marked granted, and the dialog cannot be closed by touching outside.
     */
    private boolean checkCameraPermission() {
        cameraPermissionGranted = ContextCompat.checkSelfPermission(CameraActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraPermissionGranted) {
            // Clears the location mark so the coming result is not forwarded to LocationHelper.
            if (locationRequested) {
                locationRequested = false;
            }
            Dialog cameraPermissionDialog = new CameraPermissionDialog(CameraActivity.this, CameraActivity.this, lightTheme,
                    false, true);
            cameraPermissionDialog.show();
            cameraPermissionDialog.setCanceledOnTouchOutside(false);
            return false;
        }
        return true;
    }

    /**
     * Refreshes both flags and shows the dialog with whatever is still missing.
     */
    private void checkAudioPermissions() {
        audioPermissionGranted = ContextCompat.checkSelfPermission(CameraActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        cameraPermissionGranted = ContextCompat.checkSelfPermission(CameraActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraPermissionGranted || !audioPermissionGranted) {
            if (locationRequested) {
                locationRequested = false;
            }
            Dialog cameraPermissionDialog = new CameraPermissionDialog(CameraActivity.this, CameraActivity.this, lightTheme,
                    cameraPermissionGranted, audioPermissionGranted);
            cameraPermissionDialog.show();
            cameraPermissionDialog.setCanceledOnTouchOutside(false);
        }

        // The idle broadcast goes out whenever audio is granted, even if camera is still missing.
        if (audioPermissionGranted) {
            sendBroadcastWhenIdle();
        }
    }

    /**
     * Decodes the JPEG, rotates it by the EXIF degrees, copies it into an ARGB_8888 bitmap and
     * draws the watermark stretched over the whole photo. Example: a 1080x1440 watermark over a
     * 3000x4000 photo is scaled by about 2.78 on both axes. Any exception or OutOfMemoryError
     * returns null, which savePhoto reports as a failed save.
     */
    private Bitmap composePhoto(byte[] bytes, int orientation, Bitmap bitmap) {
        int photoWidth;
        int photoHeight;
        Bitmap photoBitmap = null, watermarkBitmap = null, pictureBitmap;
        try {
            // decodeByteArray returns null for undecodable data; rotateBitmap then returns null,
            // and so does this method.
            pictureBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            photoBitmap = pictureBitmap;
            pictureBitmap = rotateBitmap(photoBitmap, orientation);
            if (pictureBitmap == null) {
                return null;
            }
            photoBitmap = pictureBitmap;
            photoWidth = pictureBitmap.getWidth();
            photoHeight = pictureBitmap.getHeight();
            pictureBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pictureBitmap);
            canvas.drawBitmap(photoBitmap, 0, 0, null);
            int waterMarkWidth = bitmap.getWidth();
            int waterMarkHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale((float) photoWidth / waterMarkWidth, (float) photoHeight / waterMarkHeight);
            watermarkBitmap = Bitmap.createBitmap(bitmap, 0, 0, waterMarkWidth, waterMarkHeight, matrix, true);
            canvas.drawBitmap(watermarkBitmap, 0, 0, null);
            canvas.save();
            canvas.restore();
            return pictureBitmap;
        } catch (Exception | OutOfMemoryError error) {
            return null;
        }
    }

    /**
     * Returns null for a null bitmap; for 90 or 270 the rotated copy has width and height swapped.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float orientation) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return null;
    }

    /**
     * Sends the broadcast with value 55 only when RecorderService.state is not 1; a
     * SecurityException is logged.
     */
    private void sendBroadcastWhenIdle() {
        if (RecorderService.state != 1) {
            try {
                Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
                intent.putExtra("is_change_ui", 55);
                intent.putExtra("is_pro_version", false);
                sendBroadcast(intent);
            } catch (SecurityException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sends the broadcast with value 56 only when RecorderService.state is 1, right before a video
     * starts.
     */
    private void sendBroadcastWhenRunning() {
        if (RecorderService.state == 1) {
            try {
                Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
                intent.putExtra("is_change_ui", 56);
                intent.putExtra("is_pro_version", false);
                sendBroadcast(intent);
            } catch (SecurityException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Runs 200 ms after the shutter tap; shows the recording bars before asking the camera to
     * start.
     */
    private void startRecordingDelayed() {
        waterMarkPending = true;
        if (cooCamera != null) {
            applyUiMode(2);
            cooCamera.startRecording();
        }
    }

    /**
     * The deletion runs on a new thread, so file work stays off the UI thread.
     */
    private void cleanTemporaryFiles() {
        new Thread(this::deleteTempFiles).start();
    }

    private void deleteTempFiles() {
        // Removes the app's external TemporaryFile directory through RecordFiles.deleteFile when
        // it exists.
        File file = new File(CameraActivity.this.getExternalFilesDir("TemporaryFile").getAbsolutePath());
        if (file.exists()) {
            RecordFiles.deleteFile(file.getAbsolutePath());
        }
    }

    /**
     * Green dot and pause button while recording; red dot and play button when paused or stopped;
     * the button colour follows the theme.
     */
    private void updateRecordingIcon() {
        if (recording) {
            recordingIcon.setImageResource(R.drawable.ic_circle_green);
            if (lightTheme) {
                recordingOperationView.setImageResource(R.drawable.ic_home_pause_black);
            } else {
                recordingOperationView.setImageResource(R.drawable.ic_home_pause);
            }
        } else {
            recordingIcon.setImageResource(R.drawable.ic_circle_red);
            if (lightTheme) {
                recordingOperationView.setImageResource(R.drawable.ic_home_play_black);
            } else {
                recordingOperationView.setImageResource(R.drawable.ic_home_play);
            }
        }
    }

    /**
     * Applies the stored flash mode again after a switch back to facing 0.
     */
    private void restoreFlash() {
        applyFlashMode(flashMode);
    }

    /**
     * Mode 1 shows the idle camera bar and mode switch. Mode 2 hides both and shows the timer and
     * recording bar. Mode 3 hides the bottom bar and shows the layout picker turned to the device.
     * Each visibility changes only when it differs.
     */
    private void applyUiMode(int mode) {
        uiMode = mode;
        if (mode == 1) {
            if (waterMarkLayout.getVisibility() == View.VISIBLE) {
                waterMarkLayout.setVisibility(View.GONE);
            }
            if (bottomNavBar.getVisibility() == View.GONE) {
                bottomNavBar.setVisibility(View.VISIBLE);
            }
            if (recordingNavBar.getVisibility() == View.VISIBLE) {
                recordingNavBar.setVisibility(View.GONE);
            }
            if (topNavBar.getVisibility() == View.INVISIBLE) {
                topNavBar.setVisibility(View.VISIBLE);
            }
            if (recordTimeLayout.getVisibility() == View.VISIBLE) {
                recordTimeLayout.setVisibility(View.GONE);
            }
            if (switchModeLayout.getVisibility() == View.GONE) {
                switchModeLayout.setVisibility(View.VISIBLE);
            }
            if (cameraNavBar.getVisibility() == View.GONE) {
                cameraNavBar.setVisibility(View.VISIBLE);
            }
        } else if (mode == 2) {
            if (waterMarkLayout.getVisibility() == View.VISIBLE) {
                waterMarkLayout.setVisibility(View.GONE);
            }
            if (bottomNavBar.getVisibility() == View.GONE) {
                bottomNavBar.setVisibility(View.VISIBLE);
            }
            if (cameraNavBar.getVisibility() == View.VISIBLE) {
                cameraNavBar.setVisibility(View.GONE);
            }
            if (topNavBar.getVisibility() == View.INVISIBLE) {
                topNavBar.setVisibility(View.VISIBLE);
            }
            if (switchModeLayout.getVisibility() == View.VISIBLE) {
                switchModeLayout.setVisibility(View.GONE);
            }
            if (recordTimeLayout.getVisibility() == View.GONE) {
                recordTimeLayout.setVisibility(View.VISIBLE);
            }
            if (recordingNavBar.getVisibility() == View.GONE) {
                recordingNavBar.setVisibility(View.VISIBLE);
            }
            updateRecordingIcon();
        } else if (mode == 3) {
            if (bottomNavBar.getVisibility() == View.VISIBLE) {
                bottomNavBar.setVisibility(View.GONE);
            }
            if (waterMarkLayout.getVisibility() == View.GONE) {
                waterMarkLayout.setVisibility(View.VISIBLE);
                updateWaterMarkRotation();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from CameraPreviewActivity: temporary files are deleted, and the watermark resumes
        // if it is shown.
        if (requestCode == 166) {
            cleanTemporaryFiles();
            if (waterMarkView.getVisibility() == View.VISIBLE) {
                waterMarkView.resume();
            }
        }
    }

    /**
     * Skipped entirely for ad-free users. Otherwise a LinearLayout is added to the ad container
     * and filled with either the full banner, tied to this activity's lifecycle, or the simple
     * banner.
     */
    public void initBannerAd(boolean isAd) {
        bannerAdEnabled = isAd;
        if (!AdFreeChecker.isAdFree(this)) {
            adContainer = findViewById(R.id.fl_google_ad);
            adView = new LinearLayout(this.getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(params);
            adContainer.addView(adView);
            if(isAd) {
                AdsHelper.getInstance(this.getApplication()).showBannerAd(this, adView);
                AdsUtils.registerLifecycle(this.getLifecycle(), adContainer);
            } else {
                AdsHelper.getInstance(this.getApplication()).showSimpleBannerAd(this.getApplicationContext(), adView);
            }
        }
    }
}
