/*
 * Listens to the microphone and fires a shutter release when the level passes a threshold while
 * armed. onAttach reads the cooldown and starts a 400 ms timer that builds the AudioRecord and
 * starts recording unless the fragment is paused and unarmed; after that, onResume and onPause
 * start and stop recording only when unarmed, so an armed recorder keeps running. A worker thread
 * computes the RMS of each buffer and posts it to handler. The handler scales it by 1/50 and the
 * sensitivity gain, applies the threshold, the cooldown and a mode-dependent delay, and redraws
 * the arc at most every 20 ms. The volatile recording flag is shared between the UI thread and the
 * sampling loop.
 */
package app.fragments2;

import android.Manifest.permission;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import com.quanetro.pluto.helper.SeekArc;

import res.ArrayIds;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class SoundMeterFragment extends Fragment implements View.OnClickListener
{


private ExtBangImageView bangImage;

private ArcProgress progressArc;

private ExtButton button;

private SeekArc seekArc;

private App app;
private SharedPreferences preferences;
private AudioRecord audioRecord;
/**
 * Read buffer reused by every pass of the sampling loop.
 */
private short[] samples;
/**
 * Written on the UI thread and read by the sampling loop on each pass; clearing it ends the loop.
 */
private volatile boolean recording = false;
Button modeButton;
AlertDialog modeDialog;
/**
 * Multiplier from the sensitivity arc: 1 at 50, below 1 under 50, up to 11 at 100.
 */
private float gain = 1f;
/**
 * Scaled level, on the 0 to 100 arc scale, that a sound must exceed to trigger.
 */
private int threshold = 50;
private boolean armed = false;
int soundLevel;
private long lastTriggerTime = 0;
/**
 * Minimum gap between triggers; replaced in onAttach from preferences.
 */
private int cooldownMs = 1000;
int delayMs;
/**
 * Starts true so the onAttach timer does not start recording before onResume unless armed.
 */
private boolean paused = true;
private long updateIntervalMs = 20;
private long lastProgressTime;
private int lastLevelShown = 0;



Handler handler = new Handler()
{
@Override
public void handleMessage(Message msg)
{

    // The RMS is divided by 50 as an integer first: RMS 2600 gives 52, which triggers at gain 1,
    // and gain 2 gives 104, drawn as 100.
    soundLevel = (int) (((float)(msg.getData().getInt("sound")/50))*gain);
    if(armed && soundLevel > threshold && System.currentTimeMillis() - lastTriggerTime > cooldownMs)
    {
        int multiplier = 1;
        // Mode "1" makes the delay preference count in seconds, mode "2" fires at once, and any
        // other value counts milliseconds; delay 3 in mode "1" waits 3000 ms.
        if("1".equals(preferences.getString(getString(PrefKeys.sound_mode_value), "0"))) multiplier = 1000;
        else if("2".equals(preferences.getString(getString(PrefKeys.sound_mode_value), "0"))) multiplier = 0;

        delayMs = multiplier * preferences.getInt(app.getString(PrefKeys.sound_delay), 0);
        // The release is posted with a delay, but the cooldown is counted from detection, not from
        // the release.
        new Handler().postDelayed(new Runnable()
        {
                @Override
                public void run()
                {
                app.requestShutterRelease();
                }
        }, delayMs);

        lastTriggerTime = System.currentTimeMillis();


        if(!paused)bangImage.startBangAnimation();

    }

    if(!paused)
    {
        // Redraws happen only when more than updateIntervalMs has passed since the last one, which
        // limits arc updates while samples stream in.
        if(System.currentTimeMillis() - lastProgressTime > updateIntervalMs)
        {
            lastProgressTime = System.currentTimeMillis();

            soundLevel = soundLevel > 100 ? 100 : soundLevel;

            if(soundLevel != lastLevelShown)
            {
                progressArc.setProgress(soundLevel > 100 ? 100 : soundLevel);
                lastLevelShown = soundLevel;
            }
        }
    }



}
};


private void startRecorder()
{
    // 16 kHz mono 16-bit PCM.
    int sampleRate = 16000;
    // Get the appropriate buffer size
    int buffersize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    samples = new short[buffersize];
    // Initialize Audio Recorder.
    audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersize);
}



// Reads samples on a separate thread and posts their RMS level to the handler
private void startSampling()
{
    // The loop blocks in read and runs until recording is cleared.
    new Thread(new Runnable()
                {

                @Override
                public void run()
                {

                    int readSize, sq, rms;
                    double squares;

                    readSize = 0;
                sq = 0;
                squares = 0;
                rms = 0;
                while(recording){
                    // read returns the number of shorts read, or a negative error code, which
                    // skips both the sum and the message.
                    readSize = audioRecord.read(samples, 0, samples.length);
                    squares=0;
                    for(int i = 0;i < readSize;i++)
                    {
                        // An int holds the square: even -32768 squared, 1073741824, is below the
                        // int maximum.
                        sq = samples[i]*samples[i];
                        squares += sq;
                    }

                    if(readSize>0)
                    {
                        // Samples 300 and -500 give (90000+250000)/2 = 170000, whose square root
                        // truncates to 412.
                        rms = (int) Math.sqrt(squares/(double)readSize);
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putInt("sound",rms);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }
                }
                }).start();


}

@Override
public void onDestroy()
{
    super.onDestroy();

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if(getActivity().checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
    }

    // The flag is cleared before stop() so the sampling loop exits; release() frees the microphone.
    recording = false;
    if(audioRecord != null){audioRecord.stop(); audioRecord.release();}


}

@Override
public void onPause()
{
    super.onPause();


    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if(getActivity().checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
    }

    paused = true;



    // Only the button state changes; an armed trigger keeps working in the background.
    if(armed)button.deactivate();


    // Stop recording when not armed; an armed trigger keeps listening in the background
    if(!armed && audioRecord != null)
    {
        // The recorder is stopped but not released, so onResume can start it again.
        recording = false;
        audioRecord.stop();
    }

}


@Override
public void onResume()
{
    super.onResume();


    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if(getActivity().checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
    }

    paused = false;


    if(armed)button.activate();


    // An armed recorder was never stopped by onPause, so only an unarmed one restarts here. audioRecord
    // stays null until the 400 ms timer from onAttach finishes, so an early call skips this.
    if(!armed && audioRecord != null)
    {
        audioRecord.startRecording();
        recording = true;
        // Each restart starts a new sampling thread, because the earlier loop ended when recording
        // was cleared.
        startSampling();
    }




}







@Override
public void onClick(View view)
{

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if(getActivity().checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED){
            return;
        }
    }

    if(!armed)
    {
        // Arming only sets the flag; the level messages are already arriving, so triggering begins
        // with the next one.
        armed=true;
        button.activate();
    }
    else
    {
        armed=false;
        button.deactivate();

    }


}



@Override
public void onAttach(Activity activity)
{
    super.onAttach(activity);
    app = (App)activity.getApplication();


    // preferences is set here, before onCreateView uses it.
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


    // The stored index picks an entry of trigger_interval_values in tenths of a second; an entry
    // of 10 gives 1000 ms.
    cooldownMs = Integer.parseInt(getResources().getStringArray(ArrayIds.trigger_interval_values)[preferences.getInt(getString(PrefKeys.trigger_interval), 0)]) * 100;

    // Start recording shortly after attaching
    new CountDownTimer(400, 100)
    {
        @Override
        public void onTick(long millisUntilFinished){}
        @Override
        public void onFinish()
        {
            // Left within 400 ms: no recorder is made for a detached fragment.
            if(getActivity() == null) return;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(getActivity().checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                    return;
                }
            }

            startRecorder();
            // Paused and unarmed: onResume starts recording.
            if(paused && !armed) return;
            // Resumed or armed: recording starts at once, since onResume ran before the recorder
            // existed.
            audioRecord.startRecording();
            recording=true;
            startSampling();
        }
    }.start();

}



@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    View view = inflater.inflate(LayoutIds.trigger_fragment, container, false);

    // This editor is shared with the mode dialog, which writes the mode choice through it.
    final SharedPreferences.Editor editor = preferences.edit();

    button = (ExtButton) view.findViewById(ViewIds.was_triggered);
    button.setOnClickListener(this);

    bangImage = (ExtBangImageView) view.findViewById(ViewIds.bang);
    bangImage.setImageResource(DrawableRes.sound_bang);

    progressArc = (ArcProgress) view.findViewById(ViewIds.progress_arc);
    progressArc.setTextColor(getResources().getColor(android.R.color.transparent));

    seekArc = (SeekArc) view.findViewById(ViewIds.sensitivity_arc);
    int sensitivity = preferences.getInt(getString(PrefKeys.sound_sensitivity), 50);
    seekArc.setProgress(sensitivity);
    // Sensitivity 80 gives (80-50)/5+1 = 7, 100 gives 11, 50 gives 1, 25 gives 0.5 and 0 gives 0.
    gain = sensitivity >= 50 ? ((float)(sensitivity-50)/5)+1 : ((float)sensitivity/50f);

    seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener()
                {
                @Override
                public void onStopTrackingTouch(SeekArc seekArc){}
                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {}
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
                {

                    // Each change is saved and gain is recomputed with the same formula used in
                    // onCreateView.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(PrefKeys.sound_sensitivity), progress);
                    editor.apply();

                    if(progress>=50)
                    {
                    gain = ((float)(progress-50)/5)+1;
                    }
                    else
                    {
                    gain = ((float)progress/50f);
                    }

                }
                });



    view.findViewById(ViewIds.sound_button_on).setVisibility(View.VISIBLE);
    ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.sound_button_on));

    modeButton = (Button) view.findViewById(ViewIds.second_button);

    String[] modeNames = getResources().getStringArray(ArrayIds.sound_mode_names);

    // The saved mode index selects the label, 0 when unset.
    modeButton.setText(modeNames[preferences.getInt(getString(PrefKeys.sound_mode_index), 0)]);
    // The opener shows the mode list; its item listener saves the choice and updates this button.
    modeButton.setOnClickListener(new SoundModeDialogOpener(this, modeNames, editor));


    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        // Asks for RECORD_AUDIO with request code 4; until it is granted, the timer, clicks and
        // lifecycle methods return early.
        if(getActivity().checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){getActivity().requestPermissions(new String[]{permission.RECORD_AUDIO}, 4);}
    }


    return view;
}





}
