/*
 * Fires the shutter when the keyword "pluto" is heard. onAttach asks for microphone permission
 * and, when it is already granted, syncs the speech assets and builds a keyphrase recognizer on a
 * background thread. The toggle button starts and stops listening. Each accepted hit schedules a
 * delayed shutter release through App, flashes the progress arc and restarts the keyphrase search.
 * enabled, triggered, lastTriggerTime and recognizer are shared by the click handler, the
 * recognizer callbacks, the load task and the lifecycle methods, and the code allows recognizer to
 * be null until loading finishes.
 */
package app.fragments2;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.ExtBangImageView;
import com.quanetro.pluto.helper.ExtButton;

import res.ActionCodes;
import res.ArrayIds;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

import edu.cmu.pocketsphinx.Hypothesis;

import java.io.File;
import java.io.IOException;

import speech.AssetSync;
import speech.Recognizer;
import speech.RecognizerListener;
import speech.RecognizerSetup;

public class VoiceFragment extends Fragment implements View.OnClickListener, RecognizerListener {

    private final static String TAG = "VoiceFragment";

    private Recognizer recognizer;

    /**
     * Package-private so VoiceModeItemClick can relabel the button and dismiss modeDialog.
     */
    Button modeButton;

    AlertDialog modeDialog;

    private ArcProgress progress;

    private ExtBangImageView bangImage;

    private ExtButton toggleButton;

    private boolean enabled = false;

    /**
     * Set when a delayed release actually fires and on each toggle click; a new hit needs more
     * than cooldownMs since then.
     */
    private long lastTriggerTime = 0L;

    private int cooldownMs = 1000;

    /**
     * While set, onResult skips the bang animation and the progress flash but still triggers.
     */
    private boolean paused = true;

    private App app;

    private SharedPreferences prefs;

    int delayMs;

    /**
     * True from an accepted hit until its delayed release runs, so hits that arrive during the
     * delay are ignored.
     */
    private boolean triggered = false;

    /**
     * Runs on the background load thread and throws IOException back to the load task. The model
     * and dictionary are files inside the synced asset directory. The search registered as "pluto"
     * for the phrase "pluto" is the one every later setSearch call selects.
     */
    private void loadRecognizer(File assetsDir) throws IOException {
        File acousticModel = new File(assetsDir, "en-us-ptm");
        File dictionaryPath = new File(assetsDir, "cmudict-custom.dict");
        recognizer = RecognizerSetup.defaultSetup()
                .setAcousticModel(acousticModel)
                .setDictionary(dictionaryPath)
                .setKwsThreshold(1e-30f)
                .setBoolean("-allphone_ci", true)
                .getRecognizer();
        recognizer.addListener(this);
        recognizer.addKeyphraseSearch("pluto", "pluto");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field lets onClick and the load task see that no recognizer is left.
        if (recognizer!=null) {
            recognizer.stopListening();
            recognizer.shutdown();
            recognizer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (enabled) {
            toggleButton.deactivate();
        }
        // The button is shown as inactive while paused, whatever the state. The recognizer is not
        // stopped, so an enabled trigger keeps listening, and onResume reactivates the button.
        toggleButton.deactivate();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (enabled) {
            toggleButton.activate();
        }
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {

    }

    @Override
    public void onTimeout() {
        // After a timeout, listening restarts on the keyphrase search so detection continues.
        recognizer.startListening();
        recognizer.setSearch("pluto");
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis == null) {
            return;
        }
        // A hit counts only when the text is exactly the keyword, the trigger is enabled, the
        // cooldown has passed and no release is pending.
        if (hypothesis.getHypstr().equals("pluto") && enabled &&
                System.currentTimeMillis() - lastTriggerTime > cooldownMs &&
                !triggered) {
            triggered = true;
            // Unit code "1" multiplies the stored delay by 1000, code "2" forces zero delay, and
            // any other code uses it as milliseconds. A delay of 2 with unit "1" gives 2000 ms.
            int delayFactor = 1;
            if ("1".equals(prefs.getString(getString(PrefKeys.voice_delay_unit), "0"))) {
                delayFactor = 1000;
            } else if ("2".equals(prefs.getString(getString(PrefKeys.voice_delay_unit), "0"))) {
                delayFactor = 0;
            }
            delayMs = prefs.getInt(app.getString(PrefKeys.voice_delay), 0) * delayFactor;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing triggered and stamping the time only when the release fires makes
                    // the cooldown count from the actual shutter.
                    triggered = false;
                    app.requestShutterRelease();
                    app.playSound(ActionCodes.shutter);
                    lastTriggerTime = System.currentTimeMillis();
                }
            }, delayMs);

            if (!paused) {
                bangImage.startBangAnimation();
            }

            // Listening stops after a hit and starts again on the keyphrase search for the next one.
            recognizer.stopListening();
            recognizer.startListening();
            recognizer.setSearch("pluto");

            // The arc is filled to 100 and emptied 800 ms later as a visible sign of a hit.
            if (!paused) {
                progress.setProgress(100);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        progress.setProgress(0);
                    }
                }, 800);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Resetting the time makes the cooldown also apply right after each toggle click.
        lastTriggerTime = System.currentTimeMillis();
        if (!enabled) {
            enabled = true;
            toggleButton.activate();
            // The recognizer loads in the background and may still be null here. In that case it
            // is started when loading finishes.
            if (recognizer!=null) {
                recognizer.startListening();
                recognizer.setSearch("pluto");
            }
        } else {
            enabled = false;
            toggleButton.deactivate();
            if (recognizer!=null) {
                recognizer.stopListening();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored index picks an entry of cooldown_values counted in steps of 100 ms, so an
        // entry of "10" gives 1000 ms.
        cooldownMs = Integer.parseInt(getResources().getStringArray(
                ArrayIds.cooldown_values)[prefs.getInt(getString(PrefKeys.trigger_cooldown_index), 0)]) * 100;
        // From API level M on, the microphone permission is requested at runtime with request code
        // 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        5);
            }
        }
        // requestPermissions returns before the user answers, so when the permission was missing
        // this attach stops here and does not load the recognizer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Asset sync and recognizer setup run off the main thread. An IOException is returned as
        // the result instead of thrown, so onPostExecute can log it on the main thread.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    AssetSync assets = new AssetSync(getActivity());
                    File assetDir = assets.sync();
                    loadRecognizer(assetDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    Log.e(TAG, "Failed to init recognizer " + result);
                } else if (getActivity() == null) {
                    // Loaded after onDestroy, which may have found no recognizer to shut down.
                    if (recognizer != null) recognizer.shutdown();
                    recognizer = null;
                } else if (enabled) {
                    // Enabled while loading.
                    recognizer.startListening();
                    recognizer.setSearch("pluto");
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_trigger, container, false);
        final SharedPreferences.Editor editor = prefs.edit();
        toggleButton = rootView.findViewById(ViewIds.toggle_button);
        toggleButton.setOnClickListener(this);
        bangImage = rootView.findViewById(ViewIds.bang_image);
        bangImage.setImageResource(DrawableRes.voice_bang);
        progress = rootView.findViewById(ViewIds.arc_progress);
        // Here the arc only flashes on hits, so it starts empty and without the threshold marker,
        // and the sensitivity seek arc is hidden.
        progress.setProgress(0);
        progress.setShowThresholdTriangle(false);
        rootView.findViewById(ViewIds.seek_arc).setVisibility(View.INVISIBLE);
        // The voice panel is shown and passed to MainActivity's focus change listener.
        rootView.findViewById(ViewIds.voice_panel).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).setExtFocusChangeListener(
                rootView.findViewById(ViewIds.voice_panel));
        modeButton = rootView.findViewById(ViewIds.delay_unit_button);
        String[] options = getResources().getStringArray(ArrayIds.delay_unit_labels);
        // The label is chosen by the stored index, which VoiceModeItemClick keeps in step with the
        // stored unit code.
        modeButton.setText(options[prefs.getInt(getString(PrefKeys.voice_delay_unit_index), 0)]);
        modeButton.setOnClickListener(new VoiceModePicker(this, options, editor));
        return rootView;
    }
}
