package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quanetro.pluto.App;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import res.PrefKeys;

/**
 * Test stand-in for the trigger device, which is hardware. It runs on Robolectric's Bluetooth shadows:
 * it advertises under a "PT" name, reports the connection when the app opens a GATT to it, offers one
 * serial-style service with a write + notify characteristic on discovery, collects the lines the app
 * writes and sends the lines a test gives it (framed with a checksum token and "\r\n", in notifications
 * of at most 20 bytes, only once the app has enabled notifications). It computes no reply to the app's
 * authentication challenge.
 */
public final class TriggerDevice {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "PT Trigger";

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final long TIMEOUT_MS = 10000;

    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean notifying;
    private boolean challenged;
    private final StringBuilder incoming = new StringBuilder();
    private final List<String> lines = new ArrayList<>();

    /** Before starting MainActivity: Bluetooth on, the BLE feature present, permissions granted. */
    public static void prepare() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device switched on within reach: the app can find it in a scan and connect to it. */
    public static TriggerDevice inReach() {
        return new TriggerDevice(adapter().getRemoteDevice(ADDRESS));
    }

    /** The device in reach, its address stored as the chosen trigger and the app connected to it; returns once the
     * app has discovered its service and sent its challenge. */
    public static TriggerDevice connect(App app) {
        TriggerDevice trigger = inReach();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(PrefKeys.deviceAddress), ADDRESS).commit();
        app.connectDevice();
        trigger.awaitLine("pa ");
        return trigger;
    }

    /** The phone's adapter, as the app gets it. */
    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private TriggerDevice(BluetoothDevice device) {
        this.device = device;
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);

        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(characteristic);
            BluetoothGattCallback callback = shadowGatt.getGattCallback();
            // The device stands between the GATT and the app's callback, so it sees what the app writes.
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    callback.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    callback.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    synchronized (TriggerDevice.this) {
                        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    callback.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    received(c.getValue());
                    callback.onCharacteristicWrite(g, c, status);
                }
            });
            // The device answers the connection request a moment later, unless the app has closed it meanwhile.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shadowGatt.isClosed()) return;
                synchronized (this) {
                    gatt = newGatt;
                    appCallback = callback;
                    notifying = false;
                    challenged = false;
                    incoming.setLength(0);
                }
                shadowGatt.notifyConnection(ADDRESS);
            });
        });
    }

    /** Delivers this device to each LE scan running on the adapter, as its advertisement would. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Runs the main looper until the app has written a line starting with prefix, and returns that line. */
    public String awaitLine(String prefix) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : written()) {
                if (line.startsWith(prefix)) return line;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("the app wrote no line starting with \"" + prefix + "\"; it wrote " + written());
    }

    /** Complete lines the app wrote, checksum token and "\r\n" removed. */
    public synchronized List<String> written() {
        return new ArrayList<>(lines);
    }

    public synchronized void clearWritten() {
        lines.clear();
    }

    /**
     * As the device: frames each message (checksum token, "\r\n") and notifies the app with them, one after another
     * in the same notifications. The app drops a link whose challenge goes unanswered 2.2 s after sending it, and
     * connects again; while the link is down, this runs the main looper until the app is connected again, subscribed
     * and has sent its new challenge (so it is quiet).
     */
    public void send(String... messages) {
        StringBuilder framed = new StringBuilder();
        for (String message : messages) framed.append(message).append(' ').append(checksum(message)).append("\r\n");
        byte[] data = framed.toString().getBytes(StandardCharsets.US_ASCII);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!linked()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app is not connected to the device");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        BluetoothGatt target;
        BluetoothGattCallback callback;
        synchronized (this) {
            target = gatt;
            callback = appCallback;
        }
        // Each packet goes straight to the app's callback on the calling thread, while Android
        // delivers characteristic notifications on a binder thread.
        for (int start = 0; start < data.length; start += PACKET_SIZE) {
            callback.onCharacteristicChanged(target, characteristic,
                    Arrays.copyOfRange(data, start, Math.min(data.length, start + PACKET_SIZE)));
        }
    }

    private synchronized boolean linked() {
        return gatt != null && notifying && challenged && shadowOf(gatt).isConnected();
    }

    private synchronized void received(byte[] data) {
        incoming.append(new String(data, StandardCharsets.US_ASCII));
        int end;
        while ((end = incoming.indexOf("\r\n")) >= 0) {
            String line = incoming.substring(0, end);
            incoming.delete(0, end + 2);
            int space = line.lastIndexOf(' ');
            lines.add((space < 0 ? line : line.substring(0, space)).trim());
            if (line.startsWith("pa ")) challenged = true;
        }
    }

    private static String checksum(String s) {
        byte sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += s.charAt(i);
        }
        return Byte.toString(sum);
    }
}
