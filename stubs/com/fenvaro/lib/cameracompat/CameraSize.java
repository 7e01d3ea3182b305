// Stand-in for the camera device library's size type (com.fenvaro.lib.cameracompat).
package com.fenvaro.lib.cameracompat;

public class CameraSize {
    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
