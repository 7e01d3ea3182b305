// Stand-in for the camera device library's preview frame processor (com.fenvaro.lib.cameracompat).
package com.fenvaro.lib.cameracompat;

public class PreviewProcessor {
    /** Receives preview frames; the stand-in camera delivers none. */
    public interface Callback {
    }
}
