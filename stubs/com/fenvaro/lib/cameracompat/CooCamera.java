// Stand-in for the camera device library's camera (com.fenvaro.lib.cameracompat.CooCamera): no
// camera hardware is driven. It calls back in the order an app expects, hands a picture request a
// real JPEG of a plain frame, and records a video request's sound with MediaRecorder into a real
// file at the configured output path, reporting its level and progress.
package com.fenvaro.lib.cameracompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;

public class CooCamera {
    public enum CameraMode { PHOTO, VIDEO }

    public enum VideoMode { NORMAL }

    public static class PreviewConfig {
        public int pictureWidth;
        public int pictureHeight;
        public int previewWidth;
        public int previewHeight;
        public int pictureFormat;
    }

    public static class PhotoConfig {
        public int orientation;
    }

    public static class VideoSizeConfig {
        public int width;
        public int height;
    }

    public static class RecordConfig {
        public int orientationHint;
        public VideoMode videoMode;
        public String outputPath;
        public boolean muteAudio;
        public VideoRecorder.Listener recorderListener;
    }

    /**
     * This stub never calls onFocusStateChanged, onAutoFocusMoving, onZoomStateChanged or
     * onCameraError, so no focus, zoom or error events reach the app, unlike a working camera.
     */
    public interface Callback {
        void onCameraReady(int result);

        void onShutter();

        void onFocusStateChanged(boolean isRecording);

        void configurePhotoSizes(PreviewConfig config);

        void configurePhoto(PhotoConfig config);

        void configureVideoSize(VideoSizeConfig config);

        void configureVideoRecording(RecordConfig config);

        void onPreviewSizeChanged(int width, int height);

        SurfaceTexture getSurfaceTexture();

        void onCameraCreated(CooCamera camera);

        void onCameraReleased(CooCamera camera);

        void onAutoFocusMoving(boolean isStarted);

        void onZoomStateChanged(boolean isStarted);

        void onCameraError(int error);

        PreviewProcessor.Callback getFrameCallback();

        Context getContext();

        boolean usePreviewTexture();

        Rect getPreviewRect();

        void onPictureTaken(byte[] data, int orientation);

        int getDisplayRotation();

        int getCameraId();
    }

    // Sizes of the stand-in device, landscape as a sensor reports them.
    private static final int[][] PICTURE_SIZES = {{4032, 3024}, {1920, 1080}, {1440, 1080}, {640, 480}};
    private static final int[][] PREVIEW_SIZES = {{1920, 1080}, {1440, 1080}, {640, 480}};
    private static final int[][] VIDEO_SIZES = {{640, 480}, {1280, 720}, {1440, 1080}, {1920, 1080}};

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CameraCapabilities capabilities =
            new CameraCapabilities(PICTURE_SIZES, PREVIEW_SIZES, VIDEO_SIZES);
    private CameraSettings settings = new CameraSettings();

    private boolean opened;
    private CameraMode mode = CameraMode.PHOTO;
    private boolean previewRequested;
    private boolean previewStarted;
    private boolean checkingSurface;
    private boolean surfaceAvailable;
    private int facing;
    private int pictureWidth = 1440;
    private int pictureHeight = 1080;

    private MediaRecorder mediaRecorder;
    private VideoRecorder.Listener recorderListener;
    private Surface inputSurface;
    private boolean recording;
    private boolean recordingPaused;
    private long recordedMs;
    private long segmentStart;
    private final Runnable tick = this::tick;

    private CooCamera(Callback callback) {
        this.callback = callback;
    }

    /**
     * Opens the camera for the caller. When the context has a lifecycle the camera follows it: a
     * recording stops and the camera is released on pause, and it opens again on resume.
     */
    public static CooCamera open(Context context, Callback callback) {
        CooCamera camera = new CooCamera(callback);
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    if (!camera.opened) {
                        camera.handler.post(camera::openDevice);
                    }
                }

                @Override
                public void onPause(@NonNull LifecycleOwner owner) {
                    camera.releaseDevice();
                }

                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    owner.getLifecycle().removeObserver(this);
                }
            });
        } else {
            camera.handler.post(camera::openDevice);
        }
        return camera;
    }

    private void openDevice() {
        if (opened) {
            return;
        }
        opened = true;
        previewRequested = false;
        previewStarted = false;
        callback.onCameraCreated(this);
        // Opening cannot fail here, and onCameraReady always gets 0, whereas opening a real camera
        // can fail, for example when another app holds it.
        callback.onCameraReady(0);
    }

    private void releaseDevice() {
        if (!opened) {
            return;
        }
        if (recording) {
            stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_ON_PAUSE_STATE);
        }
        opened = false;
        previewStarted = false;
        handler.removeCallbacksAndMessages(null);
        callback.onCameraReleased(this);
    }

    public CameraCapabilities getCapabilities() {
        return capabilities;
    }

    public void startPreview(boolean unused, CameraMode mode) {
        this.mode = mode;
        previewRequested = true;
        previewStarted = false;
        tryStartPreview();
    }

    public void switchMode(boolean unused, CameraMode mode) {
        this.mode = mode;
        if (previewStarted) {
            handler.post(this::configureMode);
        }
    }

    public void switchCamera(int facingIndex) {
        facing = facingIndex;
        if (previewStarted) {
            handler.post(this::configureMode);
        }
    }

    public void setPreviewSurfaceAvailable(boolean available) {
        surfaceAvailable = available;
        if (available) {
            tryStartPreview();
        }
    }

    /** The preview starts once it was asked for and the app has a texture to show it on. */
    private void tryStartPreview() {
        if (!opened || !previewRequested || previewStarted || checkingSurface) {
            return;
        }
        checkingSurface = true;
        boolean ready = surfaceAvailable || callback.getSurfaceTexture() != null;
        checkingSurface = false;
        if (!ready || previewStarted) {
            return;
        }
        previewStarted = true;
        handler.post(this::configureMode);
    }

    private void configureMode() {
        if (!opened) {
            return;
        }
        if (mode == CameraMode.PHOTO) {
            PreviewConfig config = new PreviewConfig();
            config.pictureWidth = pictureWidth;
            config.pictureHeight = pictureHeight;
            config.previewWidth = pictureWidth;
            config.previewHeight = pictureHeight;
            config.pictureFormat = ImageFormat.JPEG;
            callback.configurePhotoSizes(config);
            pictureWidth = config.pictureWidth;
            pictureHeight = config.pictureHeight;
            callback.onPreviewSizeChanged(config.previewWidth, config.previewHeight);
        } else {
            VideoSizeConfig config = new VideoSizeConfig();
            config.width = 1440;
            config.height = 1080;
            callback.configureVideoSize(config);
            callback.onPreviewSizeChanged(config.width, config.height);
        }
    }

    /**
     * Facing and sensor orientation are fixed in this stub rather than read from the device's
     * cameras: id 1 is front at 270 degrees, and any other id is back at 90.
     */
    public int getFacing(int cameraId) {
        return cameraId == 1 ? 1 : 0;
    }

    public int getSensorOrientation(int cameraId) {
        return getFacing(cameraId) == 1 ? 270 : 90;
    }

    public boolean isCamera2Api() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public CameraSettings getSettings() {
        CameraSettings copy = new CameraSettings();
        copy.setFlashMode(settings.getFlashMode());
        return copy;
    }

    /**
     * The settings are only kept. Nothing in this stub reads the flash mode, so TORCH lights no
     * torch, and getSettings hands back a copy holding just that mode.
     */
    public void applySettings(CameraSettings settings) {
        this.settings = settings;
    }

    /**
     * The frame is plain grey, upright in the preview's 3:4 frame (the sensor size turned), and
     * carries no EXIF orientation.
     */
    public void takePicture(boolean unused) {
        handler.post(() -> {
            if (!opened) {
                return;
            }
            callback.onShutter();
            PhotoConfig config = new PhotoConfig();
            callback.configurePhoto(config);
            int width = Math.min(pictureWidth, pictureHeight);
            int height = Math.max(pictureWidth, pictureHeight);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(frame).drawColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            frame.recycle();
            callback.onPictureTaken(out.toByteArray(), Math.max(config.orientation, 0));
        });
    }

    public void startRecording() {
        if (!opened || recording) {
            return;
        }
        RecordConfig config = new RecordConfig();
        callback.configureVideoRecording(config);
        if (config.outputPath == null || config.recorderListener == null) {
            return;
        }
        recorderListener = config.recorderListener;
        recorderListener.onPrepare();
        mediaRecorder = new MediaRecorder();
        try {
            if (!config.muteAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (!config.muteAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setOrientationHint(config.orientationHint);
            mediaRecorder.setOutputFile(config.outputPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            recorderListener.onStopped(VideoRecorder.VideoStopState.VIDEO_STOP_ERROR_STATE);
            recorderListener.onRelease();
            recorderListener = null;
            return;
        }
        recording = true;
        recordingPaused = false;
        recordedMs = 0;
        segmentStart = SystemClock.elapsedRealtime();
        // This surface feeds no encoder, so frames the listener draws into it never reach the
        // file, which gets only the microphone track. A camera recorder's input surface, by
        // contrast, carries the video.
        inputSurface = new Surface(new SurfaceTexture(0));
        recorderListener.onInputSurfaceCreated(inputSurface);
        handler.postDelayed(tick, recorderListener.getAmplitudeInterval());
    }

    private void tick() {
        if (!recording || recorderListener == null) {
            return;
        }
        if (!recordingPaused) {
            recorderListener.onAmplitude(mediaRecorder.getMaxAmplitude());
            recorderListener.onProgress(recordedMs + SystemClock.elapsedRealtime() - segmentStart);
        }
        handler.postDelayed(tick, recorderListener.getAmplitudeInterval());
    }

    public void pauseRecording() {
        if (!recording || recordingPaused) {
            return;
        }
        recordingPaused = true;
        recordedMs += SystemClock.elapsedRealtime() - segmentStart;
        // MediaRecorder has no pause before Android N, so on those versions a pause here only
        // freezes the reported progress while sound keeps going into the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (!recording || !recordingPaused) {
            return;
        }
        recordingPaused = false;
        segmentStart = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.resume();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void stopRecording(VideoRecorder.VideoStopState stopState) {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(tick);
        VideoRecorder.Listener listener = recorderListener;
        recorderListener = null;
        listener.onInputSurfaceDestroyed(inputSurface);
        inputSurface.release();
        inputSurface = null;
        VideoRecorder.VideoStopState state = stopState;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // A recording stopped before any data arrived leaves no valid file.
            state = VideoRecorder.VideoStopState.VIDEO_STOP_ERROR_STATE;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        listener.onStopped(state);
        listener.onRelease();
    }
}
