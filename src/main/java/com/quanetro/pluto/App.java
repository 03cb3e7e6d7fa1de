/*
 * Keeps the Bluetooth LE link to one paired device alive for the whole app and translates between
 * stored preferences and the device's line-based text protocol. onCreate binds BluetoothLeService,
 * and registerBleReceiver must then be called to hear GATT broadcasts and start a background loop
 * that connects, sends a time-derived challenge, and once the reply checks out polls the device
 * with "ps" requests. Outgoing text goes sendMessage → sendLine (appends checksum and CRLF, splits
 * into 16-character writes) → writeToDevice. Incoming notifications are buffered in
 * onDataReceived, split on CRLF, validated, and dispatched by their first word. The receiver and
 * the loop thread both read and write bleState, stateTimestamp and authenticated.
 */
package com.quanetro.pluto;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetro.pluto.helper.BluetoothLeService;

import res.ArrayIds;
import res.ActionCodes;
import res.PrefKeys;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Single process-wide object, so activities reach the connection, the program selection and the
 * polled sensor values through it; enum ordinals declared below double as numbers on the wire.
 */
public class App extends Application {
    private static final String LOG_TAG = "App";

    // Code to manage Service lifecycle.
    private ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // bleService stays null until the bind started in onCreate completes, so code that
            // runs earlier must cope with a null service.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // initialize() returning false leaves bleService assigned, so later calls still go to
            // the uninitialised service.
            if (! bleService.initialize()) {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the reference makes sendBytes, sendLine and the DISCONNECTED branch of the
            // state loop skip their work until the service is bound again.
            bleService = null;
        }
    };

    /**
     * Set in onCreate straight after bindService and never cleared in the shown code.
     */
    private boolean serviceBound = false;

    /**
     * Current step of the connection state machine; written by the GATT broadcast receiver and by
     * the loop thread in registerBleReceiver, one of the STATE_ values below.
     */
    private int bleState = STATE_DISCONNECTED;

    /**
     * Normal path is DISCONNECTED → CONNECTING → CONNECTED → SERVICE_DISCOVERED → AUTHORIZATION →
     * AUTHORIZED; FIRMWARE_UPDATE replaces authorization when the firmware screen is open, and any
     * timeout falls back to DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_SERVICE_DISCOVERED = 3;
    private static final int STATE_AUTHORIZATION = 4;
    private static final int STATE_AUTHORIZED = 5;
    private static final int STATE_FIRMWARE_UPDATE = 6;
    private static final int STATE_SCANNING = 7;
    /**
     * Fields of the device's "pa" reply, filled by onDataReceived; authKey and authCode are parsed
     * as integers by checkAuthenticateDevice2, so they must hold decimal text.
     */
    private String authFieldOne;
    private String authFieldTwo;
    private String authKey;
    private String authCode;
    private String authFieldSix;
    private int receivedCrc;
    private int receivedSeven;
    private int receivedEleven;
    /**
     * Challenge values computed in sendAuthentication and sent in the "pa" request; the reply is
     * checked against them, so they must not change between sending and receiving.
     */
    int challengeA;
    int challengeB;
    /**
     * Value derived in sendAuthentication that the device's reply element 6 must equal; its last
     * two decimal digits also pick the timing rule in checkAuthTimestamp.
     */
    private int expectedCrc;

    public int threshold = 50;
    /**
     * Overwritten from element 5 of a "pt" message and element 7 of a "ps" message.
     */
    public int programSpeed = 50;

    /**
     * Time of the last state change; every timeout in the state loop measures from it, and in
     * AUTHORIZED it also marks the last status poll.
     */
    private long stateTimestamp = 0;
    private int retryCount = 0;
    private boolean authResponded = false;
    private boolean autoReconnect = false;
    int programCount = 0;
    /**
     * Gates sendCommand and changes the checksum offset in computeChecksum, so it must be true
     * before commands are sent as authenticated lines.
     */
    public boolean authenticated = false;
    /**
     * When true, incoming notifications are passed byte by byte to onByteReceived instead of being
     * parsed, and the status poll is not sent.
     */
    public boolean rawMode = false;
    public BluetoothLeService bleService;
    private BroadcastReceiver bleReceiver;
    public BluetoothAdapter bluetoothAdapter;
    public CountDownTimer countDownTimer;
    SharedPreferences prefs;
    public int counter = 0;
    /**
     * Set from a "pa" reply (derived from element 8) or directly from elements 1 and 2 of a "pt"
     * message.
     */
    public int rowIndex = 0;
    public int colIndex = 0;
    /**
     * Holds received text until a CRLF arrives; a line split across several notifications is
     * joined here before parsing.
     */
    private String receiveBuffer = "";
    public long lastReceiveTime = 0;
    /**
     * Only NONE and FIRMWARE change the state loop: FIRMWARE skips authentication, and NONE
     * enables sensor index requests in the status poll.
     */
    public enum ScreenPage {NONE,DEVICES,EXPOSURE,MOTOR,HOME,SETTINGS,ABOUT,FAQ,MANUAL_LIST,MANUAL,FIRMWARE,SETTINGOPTIONS,SERIALNO}

    public boolean scanning = false;

    /**
     * Ordinals are sent and received as program numbers in "pm", "ps", "pt" and "sr" messages, so
     * inserting or reordering constants changes the protocol.
     */
    public enum ProgramType { PROGRAM_NONE, SHUTTER_RELEASE, TIMELAPSE, HDR, STARTRAIL, SENSOR_LASER,
        SENSOR_SOUND, SENSOR_LIGHT, SENSOR_PIR, SENSOR_AUX, TIMER, RF_TRIGGER, SENSOR_FUSION,
        SENSOR_LIGHTNING, SENSOR_SONAR, SENSOR_VALVE, SENSOR_TRIGGER_DELAY_TEST, DONGLE, UNIT_TEST,
        SENSOR_PROJECTILE,SOUND,LIGHT,SHAKE, DISTANCE, SPEECH, MOTION, SUN, ND, LIGHTMETER,DOF,
        LOG, VIBRATE,FACE,ONE_DROPLET, RULE_600, VIDEO};
    /**
     * selectedProgram follows the device (set by "pt", cleared on disconnect) and goes into the
     * status poll; activeProgram chooses which parameters sendProgramParams sends and which sensor
     * the poll asks for.
     */
    public ProgramType selectedProgram=ProgramType.PROGRAM_NONE;
    public ProgramType activeProgram=ProgramType.PROGRAM_NONE;

    public ScreenPage screen=ScreenPage.NONE;

    public String statusText="";
    public int pendingCount=0;

    /**
     * While true the state loop does nothing but sleep, and the disconnect sound is suppressed.
     */
    public boolean paused=false;
    /**
     * Four values copied from elements 3 to 6 of a "ps" reply when a program other than NONE or
     * SHUTTER_RELEASE is selected.
     */
    public double sensorValues[] = new double[4];


    // our message listener (normally activity)
    public String lastMessage = "";
    public boolean programRequested = false;
    /**
     * Cast to Activity for runOnUiThread in the state loop and onDataReceived, and to MainActivity
     * on video capture, so the registered listener must be such an activity.
     */
    private UiListener listener;

    /**
     * sendCommand transmits the ordinal, so the constant order is the command numbering the device
     * expects.
     */
    public static enum CommandType
    {
        COMMAND_NONE,
        RANGE_PREVIEW,
        STOPMOTION_PREVIOUS,
        STOPMOTION_SHOOT,
        STOPMOTION_NEXT,
        STOPMOTION_NEXT_AND_SHOOT,
        PANORAMA_PREVIEW,
        ASTRO_START,
        ASTRO_STOP,
        HOME_SET,
        HOME_GO,
        TARGET_START,
        TARGET_STOP,
        SET_BASE_ID,
        PROGRAM_PAUSE,
        PROGRAM_RESUME,
        REMOTE_SHOOT,
        REMOTE_TOGGLE_SHOOT,
        REMOTE_RECORD,
        GO_TO,
        RECORD_VIDEO,
        TEST_SHOT,
        MOTOR_TEST,
        FIRMWARE_UPDATE,
        REQUEST_DEVICE_INFO,
        SAVE_DEVICE_INFO,
        SHUTTER_OPEN,
        SHUTTER_CLOSE,
        PRE_FOCUS,
        REQUEST_STATUS
    };

    /**
     * onStateRefresh may be called from the broadcast receiver or posted to the UI thread from the
     * loop thread; the other callbacks are called from the receiver's onReceive.
     */
    public interface UiListener {
        void onStatusMessage(String message);
        void onStateRefresh();
        void onLogLine(String s);
        void onSensorReading(ProgramType msgType, int reading);
        void onByteReceived(byte b);
    }

    /**
     * Preferences are loaded before anything else because the first-launch check and later sends
     * read them.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        prefs= PreferenceManager.getDefaultSharedPreferences( this );

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding completes asynchronously in bleConnection, so bleService is still null when
        // onCreate returns.
        bindService(gattServiceIntent, bleConnection, BIND_AUTO_CREATE);
        serviceBound = true;

        // The flag defaults to true, and restoreDefaultPreferences stores false, so the defaults
        // are written only on the first launch.
        if (prefs.getBoolean(getString(PrefKeys.firstLaunch), true)) {
            restoreDefaultPreferences();
        }

        initSoundPool();
    }

    /**
     * Tears down in reverse order: receiver first so no broadcast arrives mid-teardown, then
     * disconnect and unbind, then the sound pool.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        if (bleReceiver != null) unregisterReceiver(bleReceiver);

        if (bleService != null) {
            resetConnection();
            unbindService(bleConnection);
            bleService = null;
        }

        soundPool.release();
        soundPool = null;

    }

    /**
     * The context argument is not stored; only the listener is kept.
     */
    public void setListener(Context context, UiListener l) {
        listener = l;
    }

    /**
     * Silently dropped while unauthenticated; the line is "pc" plus the command ordinal, e.g.
     * SHUTTER_OPEN becomes "pc 26".
     */
    public void sendCommand(CommandType command)
    {
        if (authenticated)
        {
            String s="pc "+ command.ordinal();
            sendMessage(s);
        }
    }

    /**
     * Builds "pm <activeProgram ordinal> " followed by that program's stored values, each followed
     * by a space; the order of values is the order the device reads them. Programs with no case
     * send only the header.
     */
    public void sendProgramParams()
    {
        String s=String.format("pm %d ", activeProgram.ordinal());
        switch (activeProgram)
        {
            // Shutter release is sent with the ND ordinal and no parameters, replacing the header
            // built above.
            case SHUTTER_RELEASE:
                s=String.format("pm %d ",ProgramType.ND.ordinal());
                break;
            case TIMELAPSE:

                // Integer preferences use getInt and list-style ones getString; reading a key with
                // the other type would throw, so the storage type of each key must match.
                s+=prefs.getInt(getString(PrefKeys.timelapseShots), 2400)+" ";
                s+=prefs.getInt(getString(PrefKeys.timelapseInterval), 10)+" ";
                s+=prefs.getInt(getString(PrefKeys.timelapseFrameRate), 240)+" ";
                s+=prefs.getInt(getString(PrefKeys.timelapseBulbRamping), 0)+" ";
                s+=(prefs.getBoolean(getString(PrefKeys.rampEnabled), false)?"1":"0")+" ";
                s+=prefs.getString(getString(PrefKeys.minShutter), "3")+" ";
                s+=prefs.getString(getString(PrefKeys.maxShutter), "3")+" ";
                s+=prefs.getString(getString(PrefKeys.minIso), "1")+" ";
                s+=prefs.getString(getString(PrefKeys.maxIso), "0")+" ";
                s+=prefs.getString(getString(PrefKeys.minFstop), "1")+" ";
                s+=prefs.getString(getString(PrefKeys.maxFstop), "1")+" ";
                s+=prefs.getString(getString(PrefKeys.filmMode), "1")+" ";
                s+=prefs.getString(getString(PrefKeys.videoShutter), "1")+" ";
                break;
            case HDR:
                s+=prefs.getString(getString(PrefKeys.hdrMinShutter), "1")+" ";
                s+=prefs.getString(getString(PrefKeys.hdrMaxShutter), "3")+" ";
                s+=prefs.getString(getString(PrefKeys.hdrIncrement), "1")+" ";
                break;
            case VIDEO:
                s+=prefs.getInt(getString(PrefKeys.videoDuration), 3600)+" ";
                s+=prefs.getInt(getString(PrefKeys.videoMaxShutter), 1803)+" ";
                s+=prefs.getInt(getString(PrefKeys.videoBulbRamping), 0)+" ";
                break;
            case STARTRAIL:
                s+=prefs.getInt(getString(PrefKeys.startrailDuration), 30)+" ";
                s+=prefs.getInt(getString(PrefKeys.startrailBackground), 3)+" ";
                s+=prefs.getInt(getString(PrefKeys.startrailForeground), 10)+" ";
                s+=prefs.getInt(getString(PrefKeys.startrailBlend), 0)+" ";
                break;
            case SENSOR_LASER:
                s+=prefs.getInt(getString(PrefKeys.laserDelay), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.laserRecalibrate), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.laserThreshold), 2000)+" ";
                s+=prefs.getInt(getString(PrefKeys.laserTriggerMode), 0)+" ";
                s+=prefs.getString(getString(PrefKeys.laserShutterMode), "0")+" ";
                break;
            case SENSOR_SOUND:
                s+=prefs.getInt(getString(PrefKeys.soundDelay), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.soundThreshold), 2000)+" ";
                s+=prefs.getInt(getString(PrefKeys.soundTriggerMode), 0)+" ";
                s+=prefs.getString(getString(PrefKeys.soundShutterMode), "0")+" ";
                break;
            case SENSOR_LIGHT:
                s+=prefs.getInt(getString(PrefKeys.lightThreshold), 2000)+" ";
                s+=prefs.getInt(getString(PrefKeys.lightDelay), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.lightTriggerMode), 0)+" ";
                s+=prefs.getString(getString(PrefKeys.lightShutterMode), "0")+" ";
                break;
            case SENSOR_LIGHTNING:
                s+=prefs.getInt(getString(PrefKeys.lightningSensitivity), 20)+" ";
                s+=prefs.getInt(getString(PrefKeys.lightningCloudThreshold), 800)+" ";
                s+=prefs.getInt(getString(PrefKeys.lightningSource), 1)+" ";
                break;
            case SENSOR_PROJECTILE:
                s+=prefs.getInt(getString(PrefKeys.projectileDistance), 1)+" ";
                break;
            case SENSOR_AUX:
                s+=prefs.getInt(getString(PrefKeys.auxThreshold), 2000)+" ";
                s+=prefs.getInt(getString(PrefKeys.auxDelay), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.auxTriggerMode), 0)+" ";
                s+=prefs.getString(getString(PrefKeys.auxShutterMode), "0")+" ";
                break;
            case TIMER:
            {
                s+=prefs.getString(getString(PrefKeys.timerMode), "0")+" ";
                s+=prefs.getInt(getString(PrefKeys.timerShots), 3)+" ";
                s+=prefs.getInt(getString(PrefKeys.timerInterval), 3)+" ";
                // start and end times are sent as hours, minutes and seconds
                int startSeconds=prefs.getInt(getString(PrefKeys.timerStart), 3600);
                // Seconds become hours, minutes, seconds: 3725 gives 3725/3600 = 1, 3725%3600/60 =
                // 2, 3725%60 = 5, sent as "1 2 5 ".
                s+=startSeconds/3600+" ";
                s+=startSeconds%3600/60+" ";
                s+=startSeconds%60+" ";
                int endSeconds=prefs.getInt(getString(PrefKeys.timerEnd), 7200);
                s+=endSeconds/3600+" ";
                s+=endSeconds%3600/60+" ";
                s+=endSeconds%60+" ";
                break;
            }
            // Fusion reuses the laser, sound, light and aux keys of the single-sensor programs,
            // but with a default of 0 instead of 2000 when unset.
            case SENSOR_FUSION:
            {
                s+=prefs.getString(getString(PrefKeys.fusionMode), "0")+" ";
                s+=prefs.getInt(getString(PrefKeys.fusionLaser), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.laserThreshold), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.fusionSound), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.soundThreshold), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.fusionLight), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.lightDelay), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.lightThreshold), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.fusionPir), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.fusionAux), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.auxDelay), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.auxThreshold), 0)+" ";
                s+=prefs.getInt(getString(PrefKeys.fusionLogic), 0)+" ";
                int startSeconds=prefs.getInt(getString(PrefKeys.fusionStart), 3600);
                s+=startSeconds/3600+" ";
                s+=startSeconds%3600/60+" ";
                s+=startSeconds%60+" ";
                int endSeconds=prefs.getInt(getString(PrefKeys.fusionEnd), 7200);
                s+=endSeconds/3600+" ";
                s+=endSeconds%3600/60+" ";
                s+=endSeconds%60+" ";
                break;
            }
            default:
                break;
        }

        sendMessage(s);
    }

    /**
     * Turns each stored list index into the matching string from its resource array; an index
     * outside the array would throw, which storeIndexPreference avoids by storing 0 for unknown
     * values.
     */
    public void sendProgramSetup()
    {
        String parameters="pt " + getResources().getStringArray(ArrayIds.timelapseTypeIds)[prefs.getInt(getString(PrefKeys.timelapseType), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.timelapseHdrModeIds)[prefs.getInt(getString(PrefKeys.timelapseHdrMode), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.startrailImageTypeIds)[prefs.getInt(getString(PrefKeys.startrailImageType), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.startrailSequenceIds)[prefs.getInt(getString(PrefKeys.startrailSequence), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.zoomIds)[prefs.getInt(getString(PrefKeys.zoom), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.shutterControlModeIds)[prefs.getInt(getString(PrefKeys.shutterControlMode), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.gyroModeIds)[prefs.getInt(getString(PrefKeys.gyroMode), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.stabilisationIds)[prefs.getInt(getString(PrefKeys.stabilisation), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.ndIds)[prefs.getInt(getString(PrefKeys.nd), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.focusIds)[prefs.getInt(getString(PrefKeys.focus), 0)] + " ";
        parameters+=getResources().getStringArray(ArrayIds.memoryIds)[prefs.getInt(getString(PrefKeys.memory), 0)] + " ";
        sendMessage(parameters);
    }

    /**
     * Unlike sendProgramParams this line has no trailing space before the checksum.
     */
    public void requestShutterRelease()
    {
        String s=String.format("pm %d",ProgramType.SHUTTER_RELEASE.ordinal());
        sendMessage(s);
    }


    /**
     * Writes the same values as the first block of restoreDefaultPreferences without touching the
     * first-launch flag.
     */
    public void restoreShutterDefaults()
    {
        SharedPreferences.Editor editPrefs = prefs.edit();

        editPrefs.putInt(getString(PrefKeys.nd), 0);
        editPrefs.putInt(getString(PrefKeys.focus), 2);
        editPrefs.putInt(getString(PrefKeys.zoom), 4);
        editPrefs.putInt(getString(PrefKeys.timelapseHdrMode), 0);
        editPrefs.putInt(getString(PrefKeys.timelapseType), 0);
        editPrefs.putInt(getString(PrefKeys.gyroMode), 0);
        editPrefs.putInt(getString(PrefKeys.shutterControlMode), 0);

        editPrefs.putInt(getString(PrefKeys.memory), 2);
        editPrefs.putInt(getString(PrefKeys.soundsEnabled), 1);

        editPrefs.apply();
    }

    /**
     * Splits raw bytes into 16-byte writes 20 ms apart; for length 40 it writes bytes 0-15, 16-31,
     * then a final 8-byte array. Exactly 16 bytes skips the loop and goes out in one write.
     */
    public void sendBytes(byte[] data,int length)
    {
        if(bleService!=null) {
            // The same 16-byte array is refilled for each full chunk, so each writeBytes call gets
            // the buffer's content at that moment.
            byte[] tempData=new byte[16];
            int partCount = 0;

            // send in chunks of 16 bytes
            while ((length - partCount) > 16) {
                for (int i = 0; i < 16; i++) {
                    tempData[i] = data[partCount + i];
                }
                bleService.writeBytes(tempData);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "sleep failure");
                }
                partCount += 16;
            }

            // Remainder is copied into an array of exact size; with length 0 an empty array is
            // written.
            tempData = new byte[length - partCount];
            for (int i = partCount; i < length; i++) {
                tempData[i - partCount] = data[i];
            }
            bleService.writeBytes(tempData);
        }
    }

    private long lastAuthTime;
    private long authStartTime;

    /**
     * Stores the position of value in the string array; a value not in the array stores 0, so
     * later lookups in sendProgramSetup stay in range.
     */
    private void storeIndexPreference(int prefKey, int arrayId, String value) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        List<String> array = Arrays.asList(getResources().getStringArray(arrayId));
        int index=array.indexOf(value);
        if (index<0) index=0;
        editPrefs.putInt(getString(prefKey), index);
        editPrefs.apply();
    }

    /**
     * Checks the element count for the known message types; other first words are accepted
     * unchecked except "ca", which needs exactly 3.
     */
    private boolean isValidMessage(String s) {

        // Split drops trailing empty strings, so a trailing space does not add an element; an
        // empty line yields one empty element and reaches the final else, where it is accepted but
        // matches no branch in onDataReceived.
        String elements[]= s.split(" ");

        if (elements.length==0) return false;

        if ("ps".equals( elements[0])) {
            return elements.length ==9;
        }
        else if ("pa".equals( elements[0])) {
            // A "pa" or "pt" message of the wrong length falls through to the error log and false.
            if (elements.length ==12) return true;
        } else if ("pm".equals(elements[0])) {
            return elements.length ==2;
        } else if ("pt".equals(elements[0])) {
            if (elements.length ==18) return true;
        } else if ("sr".equals(elements[0])) {
            return elements.length ==4;
        } else {
            // unknown message types are accepted, "ca" needs 3 elements
            return !"ca".equals(elements[0]) || elements.length ==3;
        }

        Log.e(LOG_TAG, "pa message error!!!");
        return false;
    }

    /**
     * Uses the time between sending the challenge and parsing the reply, with the required window
     * chosen by expectedCrc.
     */
    private boolean checkAuthTimestamp(){
        long duration = lastAuthTime - authStartTime;

        String logMsg = ((expectedCrc % 100 > 80) ? ">500" : "<500") + "  " + duration;

        // expectedCrc 12385 ends in 85 (>80) so the reply must come within 500 ms; 12340 ends in
        // 40 so it must take longer than 500 ms. A negative expectedCrc gives a remainder ≤80 and
        // so needs more than 500 ms.
        return ((expectedCrc % 100 > 80 && duration < 500) || (expectedCrc % 100 <= 80 && duration > 500)) ? true : false;
    }

    /**
     * Writes a full set of defaults in one editor and one apply, ending with firstLaunch=false so
     * onCreate skips this on later launches.
     */
    private void restoreDefaultPreferences()
    {
        SharedPreferences.Editor editPrefs = prefs.edit();

        editPrefs.putInt(getString(PrefKeys.nd), 0);
        editPrefs.putInt(getString(PrefKeys.focus), 2);
        editPrefs.putInt(getString(PrefKeys.zoom), 4);
        editPrefs.putInt(getString(PrefKeys.timelapseHdrMode), 0);
        editPrefs.putInt(getString(PrefKeys.timelapseType), 0);
        editPrefs.putInt(getString(PrefKeys.gyroMode), 0);
        editPrefs.putInt(getString(PrefKeys.shutterControlMode), 0);
        editPrefs.putInt(getString(PrefKeys.memory), 2);
        editPrefs.putInt(getString(PrefKeys.soundsEnabled), 1);

        editPrefs.putInt(getString(PrefKeys.startrailForeground), 60);
        editPrefs.putInt(getString(PrefKeys.startrailDuration), 60);
        editPrefs.putInt(getString(PrefKeys.startrailBackground), 1);
        editPrefs.putInt(getString(PrefKeys.startrailBlend), 0);

        editPrefs.putInt(getString(PrefKeys.laserStabilise), 50);
        editPrefs.putInt(getString(PrefKeys.laserDelay), 0);
        editPrefs.putInt(getString(PrefKeys.laserRecalibrate), 0);

        editPrefs.putInt(getString(PrefKeys.laserThreshold), 50);
        editPrefs.putInt(getString(PrefKeys.soundStabilise), 50);
        editPrefs.putInt(getString(PrefKeys.soundDelay), 0);

        editPrefs.putInt(getString(PrefKeys.soundThreshold), 50);

        editPrefs.putInt(getString(PrefKeys.lightStabilise), 50);
        editPrefs.putInt(getString(PrefKeys.lightDelay), 0);
        editPrefs.putInt(getString(PrefKeys.lightThreshold), 50);

        editPrefs.putInt(getString(PrefKeys.pirStabilise), 50);
        editPrefs.putInt(getString(PrefKeys.lightningSensitivity), 50);

        editPrefs.putInt(getString(PrefKeys.lightningCloudThreshold), 800);
        editPrefs.putInt(getString(PrefKeys.lightningSource), 0);



        editPrefs.putInt(getString(PrefKeys.exposureShutter), 250);
        editPrefs.putInt(getString(PrefKeys.exposureIso), 0);
        editPrefs.putInt(getString(PrefKeys.minInterval), 10);
        editPrefs.putInt(getString(PrefKeys.maxInterval), 60);
        editPrefs.putInt(getString(PrefKeys.intervalStep), 10);
        editPrefs.putInt(getString(PrefKeys.minShutterSpeed), 0);
        editPrefs.putInt(getString(PrefKeys.maxShutterSpeed), 0);
        editPrefs.putInt(getString(PrefKeys.minIsoNumber), 0);
        editPrefs.putInt(getString(PrefKeys.maxIsoNumber), 0);
        editPrefs.putInt(getString(PrefKeys.heatModeMinInterval), 5);
        editPrefs.putInt(getString(PrefKeys.awareModeMinInterval), 5);
        editPrefs.putInt(getString(PrefKeys.minStep), 5);
        editPrefs.putInt(getString(PrefKeys.maxFocusChange), 5);

        editPrefs.putInt(getString(PrefKeys.projectileDistance), 5);
        editPrefs.putInt(getString(PrefKeys.auxStabilise), 50);
        editPrefs.putInt(getString(PrefKeys.auxThreshold), 50);
        editPrefs.putInt(getString(PrefKeys.auxDelay), 0);

        editPrefs.putInt(getString(PrefKeys.sensitivity), 50);
        editPrefs.putInt(getString(PrefKeys.sensitivityMode), 0);
        editPrefs.putInt(getString(PrefKeys.previewMode), 0);
        // Bulb durations are stored as strings, unlike most values here, so they must be read with
        // getString.
        editPrefs.putString(getString(PrefKeys.bulbDuration), "0.030");
        editPrefs.putInt(getString(PrefKeys.bulbMode), 0);

        // speech
        editPrefs.putInt( getString(PrefKeys.speechMax), 16);
        editPrefs.putInt( getString(PrefKeys.speechStep), 7);

        editPrefs.putString(getString(PrefKeys.lapseShots), "500");
        editPrefs.putInt(getString(PrefKeys.lapseInterval), 2);
        editPrefs.putString(getString(PrefKeys.lapseBulbDuration), "0.030");
        editPrefs.putInt(getString(PrefKeys.lapseMode), 0);

        editPrefs.putBoolean( getString(PrefKeys.firstLaunch), false);

        editPrefs.apply();
    }

    /**
     * Builds two challenge values from the local clock, remembers them and the expected reply
     * value, records the start time for checkAuthTimestamp, and sends all inputs in one "pa" line.
     */
    public void sendAuthentication(){
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; shifts divide: month 7 >> 2 = 1, date 15 >>
        // 1 = 7.
        int YEAR = calendar.get(Calendar.YEAR);
        int MONTH = calendar.get(Calendar.MONTH) + 1;
        int DATE = calendar.get(Calendar.DATE);
        int HOUR = calendar.get(Calendar.HOUR_OF_DAY);
        int MIN = calendar.get(Calendar.MINUTE);
        int SEC = calendar.get(Calendar.SECOND);

        // Java's % keeps the sign, so fieldA and fieldB can be negative when the minute and second
        // terms outweigh the rest.
        int fieldA = (YEAR * 39 - (MONTH >> 2) - (DATE >> 1) + HOUR * 3 - MIN * 7 + SEC * 13) % 56987;
        challengeA=fieldA;

        int fieldB = (YEAR * 51 - (MONTH >> 2) - (DATE >> 1) + HOUR * 6 - MIN * 12 + SEC * 9) % 56987;
        challengeB=fieldB;

        // Both timestamps start equal, so checkAuthTimestamp sees a duration of 0 until a reply
        // updates lastAuthTime.
        authResponded = false;
        expectedCrc = (fieldA * 3 - fieldB * 5 + YEAR * 40 + SEC * 78) % 56987;
        authStartTime = System.currentTimeMillis();

        lastAuthTime = authStartTime;
        // Order on the wire is year, month, date, fieldA, hour, minute, second, fieldB, giving 9
        // space-separated elements.
        String logMsg="pa " + YEAR + " " + MONTH + " " + DATE + " " + fieldA + " " + HOUR + " " + MIN + " " + SEC + " " + fieldB;
        sendMessage(logMsg);
    }

    /**
     * Calls bleService directly, so it requires a bound service; callers in this class check for
     * null first.
     */
    public void resetConnection(){
        bleService.disconnect();
        bleService.close();

        bleState = STATE_DISCONNECTED;
        stateTimestamp = System.currentTimeMillis();
        authenticated = false;
    }

    /**
     * Appends a space, the checksum and CRLF, then writes 16-character pieces 20 ms apart; without
     * a bound service nothing is written.
     */
    private void sendLine(String s) {
        // The checksum covers the text before it, including any trailing space, and depends on the
        // current authenticated flag.
        s = s + " " + computeChecksum(s) + "\r\n";// add checksum
        if (bleService != null) {

            int messageSize = s.length();
            int startIndex = 0;
            int endIndex = 0;
            // send in chunks of 16 characters
            while (messageSize - startIndex > 16) {
                endIndex = startIndex + 16;
                String message = s.substring(startIndex, endIndex);
                writeToDevice(message);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                startIndex = endIndex;
            }
            endIndex = messageSize;
            String message = s.substring(startIndex, endIndex);
            writeToDevice(message);
        }
    }

    /**
     * Compares element 6 of the device's "pa" reply with the value computed in sendAuthentication.
     */
    public boolean checkAuthenticateCrc(){
        String logMsg=expectedCrc+"  "+ receivedCrc;
        return (receivedCrc==expectedCrc) ? true : false;
    }

    /**
     * The reply's authCode must equal (challengeA × authKey − challengeB) / 7 % 56987 in int
     * arithmetic, with integer division before the remainder; a non-numeric authKey or authCode
     * throws NumberFormatException, caught in onDataReceived.
     */
    public boolean checkAuthenticateDevice2(){
        int auth1 = (challengeA * Integer.parseInt(authKey) - challengeB) / 7 % 56987;
        int authCodeInteger = Integer.parseInt(authCode);

        String logMsg= auth1 + "  " + authCodeInteger;
        return (authCodeInteger == ( (challengeA * Integer.parseInt(authKey) - challengeB) / 7 % 56987)) ? true : false;
    }

    private long lastSendTime = 0;

    /**
     * Spins until 50 ms have passed since the last piece was written, so consecutive lines are
     * spaced even when called back to back; lastSendTime is updated per piece in writeToDevice.
     */
    public void sendMessage(String s) {
        // wait until at least 50 ms have passed since the last write
        while (System.currentTimeMillis() - lastSendTime < 50) {
        }
        sendLine(s);
        Log.e(LOG_TAG, s);
    }

    /**
     * Stamping the time here, per piece, is what sendMessage's 50 ms gap measures from.
     */
    public void writeToDevice(String s) {
        lastSendTime = System.currentTimeMillis();
        bleService.writeString(s);
    }

    /**
     * Created in onCreate through initSoundPool and released in onTerminate; soundId holds the id
     * of the last load.
     */
    SoundPool soundPool;
    int soundId;

    /**
     * Plays only when the soundsEnabled preference is 1; the sample is loaded on every call and
     * played from the load-complete callback, since a sample cannot be played until loading
     * finishes.
     */
    public void playSound(int soundFile){
        if(prefs.getInt(getString(PrefKeys.soundsEnabled), 1)==1){// sounds enabled

            soundId = soundPool.load(this, soundFile, 2);

            // Setting the listener again on each call replaces the previous one, so whichever
            // sample finishes loading is played through this callback.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, 20, 20, 1, 0, 1);
                }
            });
        }
    }

    /**
     * Keys other than connected and disconnected fall back to the ActionCodes.ERROR sound.
     */
    public void playSoundForKey(int key) {
        if (key == PrefKeys.connected) {
            playSound(ActionCodes.connectSound);
        } else if (key == PrefKeys.disconnected) {
            playSound(ActionCodes.disconnectSound);
        } else {
            playSound(ActionCodes.ERROR);
        }
    }

    /**
     * Shutter helpers go through sendCommand, so they do nothing while unauthenticated.
     */
    public void openShutter() {
        sendCommand(CommandType.SHUTTER_OPEN);
    }

    public void closeShutter() {
        sendCommand(CommandType.SHUTTER_CLOSE);
    }

    public void preFocus() {
        sendCommand(CommandType.PRE_FOCUS);
    }

    /**
     * API 21 and above use the builder with audio attributes; older versions use the stream-type
     * constructor with up to 5 streams.
     */
    protected void createSoundPool21() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
    }

    @SuppressWarnings("deprecation")
    protected void createSoundPoolLegacy() {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    protected void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPool21();
        } else {
            createSoundPoolLegacy();
        }
    }

    /**
     * Stops scanning once the device whose address matches the stored deviceAddress is seen; the
     * state loop then connects.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanning) {
                String address = device.getAddress();
                if (address.equals(prefs.getString(getString(PrefKeys.deviceAddress), "null"))) {
                    Log.e(LOG_TAG, "Device found. Stop LE Scan");

                    bluetoothAdapter.stopLeScan(this);
                    scanning = false;
                }
            }
        }
    };

    /**
     * Passes the stored deviceAddress, read with "null" as its default, to bleService.connect;
     * requires a bound service.
     */
    public void connectDevice() {
        Log.e(LOG_TAG, "Connect to BLE: " + prefs.getString(getString(PrefKeys.deviceAddress), "null"));
        if (prefs.getString(getString(PrefKeys.deviceAddress), "null") != "null") {
            bleService.connect(prefs.getString(getString(PrefKeys.deviceAddress), "null"));
        }
    }

    /**
     * Must be called once to start both the broadcast receiver and the connection loop thread; a
     * second call would register another receiver and start a second loop.
     */
    public void registerBleReceiver() {
        bleReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Switching on a String relies on getAction returning non-null for the filtered
                // actions.
                switch (action) {
                    case "com.example.bluetooth.le.ACTION_GATT_CONNECTED":
                        bleState = STATE_CONNECTED;
                        stateTimestamp = System.currentTimeMillis();
                        Log.e(LOG_TAG, "BluetoothLeService.ACTION_GATT_CONNECTED");
                        break;
                    case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED":
                        Log.e(LOG_TAG, "BluetoothLeService.ACTION_GATT_DISCONNECTED");
                        bleState = STATE_DISCONNECTED;
                        stateTimestamp = System.currentTimeMillis();
                        // Clearing the selection makes the next status poll send program 0 until a
                        // "pt" message sets it again.
                        selectedProgram=ProgramType.PROGRAM_NONE;

                        // Only a link that had authenticated refreshes the UI and plays the
                        // disconnect sound, so failed attempts stay silent.
                        if (authenticated) {
                            authenticated = false;

                            if (listener != null) {
                                listener.onStateRefresh();
                            }

                            if (!scanning && !paused) {
                                playSoundForKey(PrefKeys.disconnected);
                            }
                        }
                        break;
                    case "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                        bleState = STATE_SERVICE_DISCOVERED;
                        stateTimestamp = System.currentTimeMillis();
                        Log.e(LOG_TAG, "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
                        break;
                    case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE":
                        // Raw mode hands each UTF-8 byte of the notification text to the listener
                        // and bypasses the line parser entirely.
                        if (rawMode) {
                            byte[] data = null;
                            try {
                                String str = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                                data = str.getBytes("UTF-8");
                                String message="BluetoothLeService.ACTION_DATA_AVAILABLE: "+str;
                                Log.e(LOG_TAG, message);
                                for (int i = 0; i < data.length; i++) {
                                    if (listener != null) {
                                        listener.onByteReceived(data[i]);
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The first call appends the new text and handles at most one line;
                            // the loop then drains any further complete lines already buffered,
                            // passing "" so nothing is appended twice.
                            String inData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                            onDataReceived(inData);
                            // One notification can carry several lines; each complete one is handled in turn.
                            while (receiveBuffer.contains("\r\n")) {
                                onDataReceived("");
                            }
                        }

                        break;
                }
            }
        };

        // The four actions match the strings compared in onReceive; an action missing here would
        // never reach the switch.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        registerReceiver(bleReceiver, intentFilter);

        // BLE connection state machine
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs for the life of the process; each pass handles the current state once, then
                // sleeps 200 ms in SCANNING or AUTHORIZED, 1000 ms in most other states.
                while (true) {
                    if (! paused) {
                        switch (bleState) {
                            // Starts a new connection attempt only when the service is bound and
                            // neither scanning nor paused; otherwise it waits for the next pass.
                            case STATE_DISCONNECTED:
                                retryCount = 0;

                                Log.e(LOG_TAG, "STATE_DISCONNECTED");
                                if (bleService != null && ! scanning && ! paused) {
                                    Log.e(LOG_TAG, "==================================================");

                                    stateTimestamp = System.currentTimeMillis();

                                    connectDevice();
                                    bleState = STATE_CONNECTING;
                                }
                                break;
                            case STATE_CONNECTING:
                                Log.e(LOG_TAG, "STATE_CONNECTING");

                                break;
                            // With 1-second passes this check first succeeds about 4 seconds after
                            // the connect event, then a new attempt starts from DISCONNECTED.
                            case STATE_CONNECTED:
                                Log.e(LOG_TAG, "STATE_CONNECTED");

                                if (System.currentTimeMillis() - stateTimestamp > 3000) {
                                    Log.e(LOG_TAG, "STATE_CONNECTED 3 seconds timeout, no service discoverd, reconnect");
                                    bleState = STATE_DISCONNECTED;
                                    stateTimestamp = System.currentTimeMillis();
                                }
                                break;
                            // Reached after the services-discovered broadcast; either hands over
                            // to firmware update or sends the handshake.
                            case STATE_SERVICE_DISCOVERED:
                                Log.e(LOG_TAG, "STATE_SERVICE_DISCOVERED");

                                // On the firmware screen the link is treated as authenticated
                                // without the challenge, and the loop stays in FIRMWARE_UPDATE
                                // doing nothing.
                                if (screen == ScreenPage.FIRMWARE) {
                                    Log.e(LOG_TAG, "STATE_FIRMWARE_UPDATE");

                                    bleState = STATE_FIRMWARE_UPDATE;
                                    stateTimestamp = System.currentTimeMillis();
                                    authenticated=true;
                                    if (listener != null) {
                                        ((Activity)listener).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                playSoundForKey(PrefKeys.connected);
                                                listener.onStateRefresh();
                                            }
                                        });
                                    }
                                    break;
                                }

                                // Build.MANUFACTURER is matched by substring, so any value
                                // containing "LG" or "HUAWEI" gets the extra 300 ms before the
                                // first write.
                                String manufacturer = Build.MANUFACTURER;

                                // extra delay for LG and Huawei devices
                                if (manufacturer.contains("LG") || manufacturer.contains("HUAWEI")) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        Log.e(LOG_TAG, "sleep failure");
                                    }
                                }

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    Log.e(LOG_TAG, "sleep failure");
                                }
                                // While unauthenticated this goes out as "0 82\r\n": '0' is 48 and
                                // computeChecksum adds 34.
                                sendMessage("0");
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    Log.e(LOG_TAG, "sleep failure");
                                }
                                sendAuthentication();

                                // Moving to AUTHORIZATION here starts the reply timeout measured
                                // from this stamp.
                                bleState = STATE_AUTHORIZATION;
                                stateTimestamp = System.currentTimeMillis();
                                break;
                            // Checked once per 1-second pass, so an unanswered challenge is
                            // abandoned about 3 seconds after it was sent.
                            case STATE_AUTHORIZATION:
                                if (System.currentTimeMillis() - stateTimestamp > 2200) {
                                    Log.e(LOG_TAG, "Authentication Faild");
                                    Log.e(LOG_TAG, "==================================================");
                                    bleState = STATE_DISCONNECTED;

                                    // Disconnect and close run directly on the service, and
                                    // bleState is already DISCONNECTED, so the next pass starts a
                                    // fresh connect.
                                    bleService.disconnect();
                                    bleService.close();

                                    stateTimestamp = System.currentTimeMillis();
                                }
                                break;
                            // With 200 ms passes the 900 ms check first passes on the fifth pass,
                            // so a "ps" poll goes out about once per second; the stamp is reset
                            // before sending.
                            case STATE_AUTHORIZED:
                                // poll the device status
                                if (System.currentTimeMillis() - stateTimestamp > 900) {
                                    stateTimestamp = System.currentTimeMillis();
                                    int sensorIndex=0;
                                    // A sensor index is requested only on the NONE screen with a
                                    // sensor program active; otherwise 0 is sent.
                                    if (screen==ScreenPage.NONE){ // read sensors
                                        if (activeProgram==ProgramType.SENSOR_LASER || activeProgram==ProgramType.SENSOR_SOUND ||
                                                activeProgram==ProgramType.SENSOR_LIGHT || activeProgram==ProgramType.SENSOR_LIGHTNING ||
                                                activeProgram==ProgramType.SENSOR_PIR  || activeProgram==ProgramType.SENSOR_AUX
                                                || activeProgram==ProgramType.SENSOR_SONAR) {
                                            sensorIndex=activeProgram.ordinal();
                                        }
                                    }
                                    if (! rawMode  && ! paused) {
                                        // Shutter release is reported as ND here as in
                                        // sendProgramParams, e.g. "ps 27 0".
                                        String msg="ps "+ ((selectedProgram==ProgramType.SHUTTER_RELEASE)? ProgramType.ND.ordinal() : selectedProgram.ordinal())+" "+sensorIndex;
                                        sendMessage(msg);
                                    }
                                }
                                break;
                            case STATE_FIRMWARE_UPDATE:
                                break;
                            // Either the scan stopped itself (callback found the device) and the
                            // stored address is connected, or after 100 ms the scan is stopped and
                            // connectDevice is called.
                            case STATE_SCANNING:
                                Log.e(LOG_TAG, "STATE_SCANNING");
                                if (!scanning) {
                                    bleService.connect(prefs.getString( getString(PrefKeys.deviceAddress),"null"));
                                    bleState = STATE_CONNECTING;
                                    stateTimestamp = System.currentTimeMillis();
                                }

                                if (System.currentTimeMillis() - stateTimestamp > 100) {
                                    Log.e(LOG_TAG, "Stop LE Scan");

                                    bluetoothAdapter.stopLeScan(scanCallback);
                                    scanning = false;

                                    connectDevice();
                                    bleState = STATE_CONNECTING;
                                    stateTimestamp = System.currentTimeMillis();
                                }
                                break;
                        }
                    }

                    // In FIRMWARE_UPDATE the continue skips any sleep, so the loop repeats without
                    // pausing.
                    try {
                        if (bleState == STATE_FIRMWARE_UPDATE) {
                            continue;
                        } else if (bleState == STATE_SCANNING || bleState == STATE_AUTHORIZED) {
                            Thread.sleep(200);
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "sleep failure");
                    }
                }
            }
        }).start();
    }

    /**
     * Sums the characters into a byte, so the total wraps modulo 256 and is printed signed: "pc 3"
     * sums to 294, stored as 38. Unauthenticated lines get 34 more, e.g. "0" gives 82.
     */
    String computeChecksum(String s)
    {
        byte b=0;
        for (int i = 0; i < s.length(); i++) {
            b+=s.charAt(i);
        }
        if (!authenticated)
        {
            b+=34;
        }
        byte out=b;
        s= Byte.toString(out);
        return s;
    }

    /**
     * Maps a received program number to its constant, returning null instead of throwing for
     * out-of-range numbers so the caller can log and drop the message.
     */
    private static ProgramType programTypeAt(int index) {
        ProgramType[] types = ProgramType.values();
        if (index < 0 || index >= types.length) {
            return null;
        }
        return types[index];
    }

    /**
     * Appends s, then, if at least one CRLF is present, removes and handles exactly the first
     * line; the receiver calls again with "" to handle any further lines.
     */
    private void onDataReceived(String s) {
        lastReceiveTime = System.currentTimeMillis();
        receiveBuffer+=s;

        if (!receiveBuffer.contains("\r\n")) {
            return;
        }

        // The -1 limit keeps empty pieces, so a buffer starting with CRLF yields an empty first
        // line rather than skipping ahead.
        String[] messageStrings = receiveBuffer.split("\r\n", -1);
        final String message = messageStrings[0];
        Log.e(LOG_TAG, String.format("message :  %s",message));
        // Removing the line plus its two CRLF characters leaves any partial next line buffered,
        // e.g. "pm 3\r\nps" leaves "ps".
        receiveBuffer = receiveBuffer.substring(message.length() + 2);

        // Every received line, valid or not, is logged to the listener on the UI thread before
        // validation.
        if (listener != null) {
            ((Activity)listener).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onLogLine("<< " + message + "\r\n");
                }
            });
        }

        // Invalid lines have already been removed from the buffer, so they are dropped, not
        // retried.
        if (!isValidMessage(message)) {
            return;
        }

        String[] messageElements = message.split(" ");
        // Handles the challenge reply; only elements 1 to 8 and 11 are read, and authentication
        // needs all three checks to pass.
        if ("pa".equals( messageElements[0])) {
            try {
                authFieldOne=messageElements[1];
                authFieldTwo=messageElements[2];
                authKey=messageElements[3];
                authCode=messageElements[4];
                authFieldSix=messageElements[5];
                receivedCrc = Integer.parseInt(messageElements[6]);
                receivedSeven=Integer.parseInt(messageElements[7]);
                // Element 8 minus 98 is split into row and column by 16: 133 gives 35, so row 2
                // and column 3.
                rowIndex=(Integer.parseInt(messageElements[8])-98)/16;
                colIndex=(Integer.parseInt(messageElements[8])-98)%16;
                receivedEleven = Integer.parseInt(messageElements[11]);

                // Stamped before the checks so checkAuthTimestamp measures from sending the
                // challenge to receiving this reply.
                lastAuthTime = System.currentTimeMillis();

                // On success the loop moves to AUTHORIZED and starts polling; later lines get
                // checksums without the 34 offset.
                if (checkAuthenticateDevice2() && checkAuthenticateCrc() && checkAuthTimestamp())
                {
                    Log.e(LOG_TAG,"Authenticated!!!");
                    Log.e(LOG_TAG,"==================================================");

                    bleState = STATE_AUTHORIZED;
                    stateTimestamp = System.currentTimeMillis();
                    authenticated = true;

                    if (listener != null) {
                        listener.onStateRefresh();
                    }
                    playSoundForKey(PrefKeys.connected);
                    return;
                }
                else
                {
                    // On failure each check is re-run only to log which one failed; bleState stays
                    // AUTHORIZATION, so the loop's timeout disconnects.
                    if (! checkAuthenticateDevice2()) {
                        Log.e(LOG_TAG,"Authenticate Failed, checkAuthenticateDevice()");
                    }

                    if (! checkAuthenticateCrc()) {
                        Log.e(LOG_TAG, "Authenticate Failed, checkAuthenticateCRC()");
                    }

                    if (! checkAuthTimestamp()) {
                        Log.e(LOG_TAG, "Authenticate Failed, checkAuthenticateMills()");
                    }

                    return;
                }
            }
            catch (NumberFormatException e)
            {
                Log.e(LOG_TAG,"Bad data, parseInt Exception");
            }
        }
        else if ("pm".equals( messageElements[0])) { // pm request
            // A "pm" from the device is answered with the parameters of activeProgram.
            programRequested = true;
            sendProgramParams();
            return;
        }
        else if ("pt".equals( messageElements[0])) {
            // Reads row, column, program number, video mode and speed, then eleven list values
            // stored as indexes, in the same order sendProgramSetup sends them.
            try {
                SharedPreferences.Editor editPrefs = prefs.edit();
                int i = 1;
                rowIndex = Integer.parseInt(messageElements[i++]);
                colIndex = Integer.parseInt(messageElements[i++]);

                // An out-of-range program number aborts before any preference is written.
                ProgramType program = programTypeAt(Integer.parseInt(messageElements[i++]));
                if (program == null) {
                    Log.e(LOG_TAG,"Bad data, program index out of range");
                    return;
                }
                selectedProgram= program;
                // Video mode 2 marks a running video capture and suppresses the UI refresh below.
                int videoMode=Integer.parseInt(messageElements[i++]);
                programSpeed=Integer.parseInt(messageElements[i++]);
                // Each value is stored with its own apply, so preferences updated before a parse
                // error remain written.
                storeIndexPreference(PrefKeys.timelapseType, ArrayIds.timelapseTypeIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.timelapseHdrMode, ArrayIds.timelapseHdrModeIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.startrailImageType, ArrayIds.startrailImageTypeIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.startrailSequence, ArrayIds.startrailSequenceIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.zoom, ArrayIds.zoomIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.shutterControlMode, ArrayIds.shutterControlModeIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.gyroMode, ArrayIds.gyroModeIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.stabilisation, ArrayIds.stabilisationIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.nd, ArrayIds.ndIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.focus, ArrayIds.focusIds, messageElements[i++]);
                storeIndexPreference( PrefKeys.memory, ArrayIds.memoryIds, messageElements[i++]);
                // PROGRAM_NONE means no selection, so there is nothing to refresh.
                if (selectedProgram != ProgramType.PROGRAM_NONE) { // select program
                    // no refresh while a video capture (mode 2) is running
                    boolean videoCapture = (selectedProgram==ProgramType.TIMELAPSE || selectedProgram==ProgramType.HDR ||
                            selectedProgram==ProgramType.STARTRAIL  || selectedProgram==ProgramType.VIDEO) && videoMode==2;
                    if (listener!=null && !videoCapture) {
                        listener.onStateRefresh();
                    }
                }
                return;
            }
            catch (NumberFormatException e)
            {
                Log.e(LOG_TAG,"Bad data, parseInt Exception");
            }
        }
        else if ("ps".equals( messageElements[0]))
        {
            try {
                // Shutter release and no program leave the previous sensor values untouched.
                if (selectedProgram != ProgramType.PROGRAM_NONE && selectedProgram !=ProgramType.SHUTTER_RELEASE) {
                    sensorValues[0] = Integer.parseInt(messageElements[3]);
                    sensorValues[1] = Integer.parseInt(messageElements[4]);
                    sensorValues[2] = Integer.parseInt(messageElements[5]);
                    sensorValues[3] = Integer.parseInt(messageElements[6]);
                }
                // Element 2 equal to 2 with a timelapse-type program signals a capture: the
                // MainActivity is told and the capture sound is played on every such "ps".
                if ((selectedProgram==ProgramType.TIMELAPSE || selectedProgram==ProgramType.HDR ||
                        selectedProgram==ProgramType.STARTRAIL  || selectedProgram==ProgramType.VIDEO) &&
                        Integer.parseInt(messageElements[2])==2)// video capture
                {
                    ((MainActivity)listener).onVideoCapture();
                    playSound(ActionCodes.captureSound);
                }

                // The full status line is passed on unparsed so the listener can read any element
                // it needs.
                programSpeed=Integer.parseInt(messageElements[7]);
                if (listener!=null) {
                    listener.onStatusMessage(message);
                }
                return;
            }
            catch (NumberFormatException e)
            {
                Log.e(LOG_TAG,"Bad data, parseInt Exception");
            }
        }
        else if ("sr".equals( messageElements[0])) {
            try {
                // An "sr" line carries a program number and a reading; unknown program numbers are
                // logged and dropped.
                ProgramType readingType = programTypeAt(Integer.parseInt(messageElements[1]));
                if (readingType == null) {
                    Log.e(LOG_TAG,"Bad data, program index out of range");
                    return;
                }
                if (listener!=null) {
                    listener.onSensorReading(readingType,Integer.parseInt(messageElements[2]));
                }
                return;
            }
            catch (NumberFormatException e)
            {
                Log.e(LOG_TAG,"Bad data, parseInt Exception");
            }
        }
    }

}
