// Stand-in for the camera device library's settings holder (com.fenvaro.lib.cameracompat).
package com.fenvaro.lib.cameracompat;

public class CameraSettings {
    private CameraCapabilities.FlashMode flashMode = CameraCapabilities.FlashMode.OFF;

    public void setFlashMode(CameraCapabilities.FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    CameraCapabilities.FlashMode getFlashMode() {
        return flashMode;
    }
}
