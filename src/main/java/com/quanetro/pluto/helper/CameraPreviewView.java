/*
 * Adds focus and brightness settings to CameraPreviewBase. Both work through camera.getParameters
 * and setParameters, and both do nothing when the base class could not open the camera.
 */
package com.quanetro.pluto.helper;

import android.app.Activity;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera preview with a brightness control. autoFocus chooses continuous focus where the camera
 * offers it; without it the focus stays as the camera sets it, so focus hunting does not change
 * the frames.
 */
public class CameraPreviewView extends CameraPreviewBase {

    public CameraPreviewView(Activity activity, int cameraId, FitMode fitMode, boolean autoFocus) {
        super(activity, cameraId, fitMode);
        if (camera != null && autoFocus) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            // Devices may not list continuous video focus; the focus mode is then left as it is.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Brightness from 0 (the camera's normal exposure) to 100 (its largest exposure compensation).
     */
    public void setBrightness(int brightness) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Brightness is clamped to 0..100 and scaled: with maximum compensation 12, brightness 50
        // gives round(6.0) = 6.
        parameters.setExposureCompensation(Math.round(parameters.getMaxExposureCompensation() * Math.max(0, Math.min(100, brightness)) / 100f));
        camera.setParameters(parameters);
    }
}
