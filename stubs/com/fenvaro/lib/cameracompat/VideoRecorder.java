// Stand-in for the camera device library's video recorder types (com.fenvaro.lib.cameracompat).
package com.fenvaro.lib.cameracompat;

import android.view.Surface;

public class VideoRecorder {
    public enum VideoStopState {
        VIDEO_STOP_BY_SHUTTER_STATE,
        VIDEO_STOP_BY_ON_PAUSE_STATE,
        VIDEO_STOP_BY_FOCUS_CHANGE_STATE,
        VIDEO_STOP_ERROR_STATE
    }

    public interface Listener {
        void onRelease();

        void onInputSurfaceDestroyed(Surface surface);

        void onInputSurfaceCreated(Surface surface);

        void onPrepare();

        void onStopped(VideoStopState stopState);

        int getAmplitudeInterval();

        void onAmplitude(int ratio);

        void onProgress(long duration);
    }
}
