// Stand-in for the camera device library's capability list (com.fenvaro.lib.cameracompat).
package com.fenvaro.lib.cameracompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The sizes the stand-in camera offers, landscape as a sensor reports them. The lists are fresh
 * mutable copies, since callers sort them in place.
 */
public class CameraCapabilities {
    public enum FlashMode { OFF, TORCH }

    private final int[][] pictureSizes;
    private final int[][] previewSizes;
    private final int[][] videoSizes;

    CameraCapabilities(int[][] pictureSizes, int[][] previewSizes, int[][] videoSizes) {
        this.pictureSizes = pictureSizes;
        this.previewSizes = previewSizes;
        this.videoSizes = videoSizes;
    }

    public List<CameraSize> getPictureSizes() {
        return toList(pictureSizes);
    }

    public List<CameraSize> getPreviewSizes() {
        return toList(previewSizes);
    }

    public List<CameraSize> getVideoSizes() {
        return toList(videoSizes);
    }

    private static List<CameraSize> toList(int[][] sizes) {
        List<CameraSize> list = new ArrayList<>();
        for (int[] size : sizes) {
            list.add(new CameraSize(size[0], size[1]));
        }
        return list;
    }
}
