/*
 * Fires the camera shutter when motion shows in the camera preview. Each preview frame from
 * previewCallback starts a MotionAnalyzer thread, and a static AtomicBoolean lets only one
 * analysis run at a time. The frame is decoded by FrameDecoder and checked by the shared
 * MotionDetector; a hit while armed posts to motionHandler, which applies the trigger interval and
 * releases the shutter. The preview opens 250 ms after each resume and is torn down on pause, and
 * the camera switch restarts it with the other camera id. Brightness, sensitivity and camera id
 * are kept in SharedPreferences and read back when the view is built.
 */
package app.fragments2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.helper.CameraPreviewBase;
import com.quanetro.pluto.helper.CameraPreviewView;
import com.quanetro.pluto.helper.ExtSmallButton;

import res.ActionCodes;
import res.ArrayIds;
import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

import motion.FrameDecoder;
import motion.MotionDetector;

import java.util.concurrent.atomic.AtomicBoolean;

public class MotionDetectFragment extends Fragment implements View.OnClickListener {
    private App app;
    /**
     * Static, so the one-at-a-time gate is shared by every instance and every analyzer thread.
     */
    private static volatile AtomicBoolean analyzing = new AtomicBoolean(false);
    /**
     * Static and replaced on each onCreateView; analyzer threads and the sensitivity bar use
     * whichever instance was set last.
     */
    private static MotionDetector motionDetector;
    private CameraPreviewView cameraPreview;
    private RelativeLayout previewContainer;
    private ProgressBar motionProgress;
    private ExtSmallButton toggleButton;
    private int cameraId = 0;
    private boolean running = false;
    private long lastTriggerTime = 0L;
    /**
     * Minimum gap between shutter releases, set in onAttach from the trigger-interval preference.
     */
    private int triggerIntervalMs = 250;
    private static final String logTag = "MotionDetectFragment";
    SharedPreferences prefs;
    private boolean started = false;
    /**
     * Bound to the looper of the thread that constructed the fragment, so the release is made
     * there and not on an analyzer thread. running is checked again because it can change after
     * the message was sent.
     */
    Handler motionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (running && System.currentTimeMillis() - lastTriggerTime > triggerIntervalMs) {
                app.requestShutterRelease();
                lastTriggerTime = System.currentTimeMillis();
                app.playSound(ActionCodes.shutter);
            }
        }
    };

    /**
     * Builds a preview for the camera id stored in preferences, not the cameraId field, centres it
     * on the container and applies the stored brightness (default 0); callers attach
     * previewCallback afterwards.
     */
    private void startPreview() {
        int cam = prefs.getInt(getString(PrefKeys.cameraIdKey), 0);
        cameraPreview = new CameraPreviewView(getActivity(), cam, CameraPreviewBase.FitMode.FitToParent, false);
        // Index 0 places the preview first, so it is drawn beneath the other children.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewContainer.addView(cameraPreview, 0, lp);
        cameraPreview.setCenter(previewContainer.getWidth() / 2, previewContainer.getHeight() / 2);
        cameraPreview.setBrightness(prefs.getInt(getString(PrefKeys.brightnessKey), 0));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The press timer is stopped only when armed, to match onResume, which restarts it only
        // when armed; the armed flag itself survives the pause.
        if (running) {
            toggleButton.stopPressTimer();
        }
        // Clearing the callback before releasing the camera keeps further frames from reaching the
        // analyzer; setting cameraPreview to null lets the next resume open a new preview.
        if (cameraPreview != null) {
            cameraPreview.setPreviewCallback(null);
            cameraPreview.releaseCamera();
            previewContainer.removeView(cameraPreview);
            cameraPreview = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (running) {
            toggleButton.startPressTimer();
        }
        Handler handler = new Handler();
        // The preview starts 250 ms after resume and only with CAMERA permission. Without it there
        // is no preview until a later resume. A run after pause or detach, or with a preview already
        // open from an earlier resume, opens none.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isResumed() || cameraPreview != null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startPreview();
                cameraPreview.setPreviewCallback(previewCallback);
            }
        }, 250L);
    }

    /**
     * Arms or disarms detection; frames are analysed either way, and only the release depends on
     * running.
     */
    @Override
    public void onClick(View v) {
        if (!running) {
            running = true;
            toggleButton.startPressTimer();
        } else {
            running = false;
            toggleButton.stopPressTimer();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App)activity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String tenths = getResources().getStringArray(ArrayIds.triggerIntervals)[prefs.getInt(getString(PrefKeys.triggerIntervalKey), 0)];
        triggerIntervalMs = Integer.parseInt(tenths) * 100;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.motionDetect, container, false);
        toggleButton = (ExtSmallButton)v.findViewById(ViewIds.toggleButton);
        toggleButton.setOnClickListener(this);
        previewContainer = (RelativeLayout)v.findViewById(ViewIds.previewContainer);
        // A new detector is made for each new view and given the stored sensitivity, default 50.
        motionDetector = new MotionDetector();
        motionDetector.setSensitivity(prefs.getInt(getString(PrefKeys.motionSensitivityKey), 50));
        SeekBar brightnessBar = (SeekBar)v.findViewById(ViewIds.brightnessBar);
        brightnessBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(ColorRes.seekBarTint), PorterDuff.Mode.SRC_IN);
        brightnessBar.getProgressDrawable().setColorFilter(getResources().getColor(ColorRes.seekBarTint), PorterDuff.Mode.SRC_IN);
        brightnessBar.getThumb().setColorFilter(getResources().getColor(ColorRes.seekBarTint), PorterDuff.Mode.SRC_IN);
        brightnessBar.setProgress(prefs.getInt(getString(PrefKeys.brightnessKey), 0));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without camera permission the change is neither saved nor applied; with it, the
                // value is stored and passed to the preview.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(PrefKeys.brightnessKey), progress);
                editor.apply();
                cameraPreview.setBrightness(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        SeekBar sensitivityBar = (SeekBar)v.findViewById(ViewIds.sensitivityBar);
        sensitivityBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(ColorRes.seekBarTint), PorterDuff.Mode.SRC_IN);
        sensitivityBar.getProgressDrawable().setColorFilter(getResources().getColor(ColorRes.seekBarTint), PorterDuff.Mode.SRC_IN);
        sensitivityBar.getThumb().setColorFilter(getResources().getColor(ColorRes.seekBarTint), PorterDuff.Mode.SRC_IN);
        sensitivityBar.setProgress(prefs.getInt(getString(PrefKeys.motionSensitivityKey), 50));
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sensitivity needs no camera, so it is saved and applied to the detector at once.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(PrefKeys.motionSensitivityKey), progress);
                editor.apply();
                motionDetector.setSensitivity(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        View camSwitchButton = v.findViewById(ViewIds.cameraSwitchButton);
        camSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The next id comes from the stored id, not the field: a stored 0 gives 1, and any
                // other stored value gives 0.
                if (prefs.getInt(getString(PrefKeys.cameraIdKey), 0) == 0) {
                    cameraId = 1;
                } else {
                    cameraId = 0;
                }
                // The new id is written before the preview is rebuilt because startPreview reads
                // it back from preferences; apply() updates the in-memory values at once.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(PrefKeys.cameraIdKey), cameraId);
                editor.apply();
                // The old preview is torn down the same way as in onPause before the new one is
                // opened and given the callback.
                cameraPreview.setPreviewCallback(null);
                cameraPreview.releaseCamera();
                previewContainer.removeView(cameraPreview);
                cameraPreview = null;
                startPreview();
                cameraPreview.setPreviewCallback(previewCallback);
            }
        });
        motionProgress = (ProgressBar)v.findViewById(ViewIds.motionProgress);
        // The accent tint is applied to the progress drawable only before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            motionProgress.getProgressDrawable().setColorFilter(
                getResources().getColor(ColorRes.accent),
                PorterDuff.Mode.SRC_IN
            );
        }
        // Asks for camera permission with request code 7 when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(new String[]{"android.permission.CAMERA"}, 7);
        }
        return v;
    }

    /**
     * Each non-null frame is analysed on a new thread, using the current preview size from the
     * camera parameters; a missing buffer or size drops the frame.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size == null) return;
            new MotionAnalyzer(data, size.width, size.height).start();
        }
    };

    /**
     * Holds one frame and its dimensions; the buffer is kept as passed, without a copy.
     */
    private class MotionAnalyzer extends Thread {
        private byte[] frame;
        private int width;
        private int height;

        public MotionAnalyzer(byte[] data, int w, int h) {
            frame = data;
            width = w;
            height = h;
        }

        @Override
        public void run() {
            // Frames arriving while another one is being analysed are dropped.
            if (!analyzing.compareAndSet(false, true)) return;
            try {
                // Decoded pixels go to the detector whether armed or not, so the motion level bar
                // follows the scene even when no release can fire; a null decode skips detection
                // but the bar is still set.
                int[] pixels = FrameDecoder.decode(frame, width, height);
                if (pixels != null && motionDetector.detectMotion(pixels, width, height) && running) {
                    motionHandler.sendMessage(new Message());
                }
                motionProgress.setProgress(motionDetector.getMotionLevel());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                analyzing.set(false);
            }
            analyzing.set(false);
        }
    }
}
