/*
 * SurfaceView that runs a legacy Camera preview. The constructor opens the camera, sets the
 * display orientation and keeps the preview size with its sides swapped to match, and registers
 * for surface callbacks only if the open succeeded. surfaceCreated starts the preview and
 * surfaceDestroyed stops it. onMeasure scales the view to the preview's aspect ratio, and onLayout
 * moves it with translation so its centre lands on the chosen point. releaseCamera is the only
 * place the camera is freed.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the live preview of one android.hardware.Camera. The camera is opened when the view is
 * made and stays open until releaseCamera(); the preview runs while the surface exists. The view
 * takes the preview's aspect ratio, sized by the FitMode (FitToParent) within what the parent offers,
 * and is centred on the point given to setCenter (the parent's centre until then).
 */
public class CameraPreviewBase extends SurfaceView implements SurfaceHolder.Callback {

    public enum FitMode {
        /** The whole preview is visible: no side is larger than the parent's. */
        FitToParent
    }

    private static final String TAG = "CameraPreviewBase";

    /**
     * Null when the camera could not be opened or has been released; every use checks for it, and
     * subclasses must as well.
     */
    protected Camera camera;
    private int previewWidth, previewHeight;
    /**
     * -1 means no centre has been set, so the parent's centre is used.
     */
    private int centerX = -1, centerY = -1;

    public CameraPreviewBase(Context context, int cameraId, FitMode fitMode) {
        super(context);
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // The camera is missing or held by another app; the view then stays empty.
            Log.e(TAG, "Camera " + cameraId + " not available: " + e);
            return;
        }
        // The orientation is worked out once, at construction, so a later display rotation isn't
        // reflected.
        int orientation = displayOrientation(context, cameraId);
        camera.setDisplayOrientation(orientation);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview is shown turned by the display orientation, so its sides swap at 90 and 270.
        previewWidth = orientation % 180 == 0 ? size.width : size.height;
        previewHeight = orientation % 180 == 0 ? size.height : size.width;
        // Callbacks are added only after a successful open, so a view without a camera never tries
        // to start a preview.
        getHolder().addCallback(this);
    }

    /**
     * The rotation that shows the camera's picture upright on the current display, as described
     * for Camera.setDisplayOrientation.
     */
    private static int displayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // The display's rotation constant is turned into degrees so it can be added to the sensor
        // orientation.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's picture is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For example, a back sensor at 90 with display rotation 90 gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
        // A new centre only changes the translation in onLayout, so a layout pass is requested.
        requestLayout();
    }

    /**
     * Frames go to the callback with the camera; null stops them.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    /**
     * Stops the preview and frees the camera for other apps. The view shows nothing afterwards.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Without a preview size or a bounded space, the default SurfaceView measurement is used.
        if (previewWidth <= 0 || previewHeight <= 0 || width <= 0 || height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The smaller ratio fits the whole preview: a 480x640 preview in 1080x1920 gives min(2.25,
        // 3) = 2.25, so 1080x1440.
        float scale = Math.min((float) width / previewWidth, (float) height / previewHeight);
        setMeasuredDimension((int) (previewWidth * scale), (int) (previewHeight * scale));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View parent = (View) getParent();
        int x = centerX < 0 ? parent.getWidth() / 2 : centerX;
        int y = centerY < 0 ? parent.getHeight() / 2 : centerY;
        // Translation moves the drawn view without changing its layout bounds, so a view 1080 wide
        // laid out at 0 with centreX 600 shifts right by 60.
        setTranslationX(x - (left + right) / 2f);
        setTranslationY(y - (top + bottom) / 2f);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            // The preview needs a live surface, so it starts only here and not in the constructor.
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Preview failed: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The camera stays open when the surface goes, so a new surface can restart the
            // preview.
            camera.stopPreview();
        }
    }
}
