/*
 * Bound service that owns one GATT connection to a BLE device. A client binds, calls initialize
 * and then connect. The GATT callback, on its own thread, starts service discovery, finds the
 * first characteristic that supports notify and write, turns on notifications, and reports each
 * step as a broadcast. Incoming notifications are broadcast as UTF-8 text, and writeString or
 * writeBytes send to that same characteristic once it is found. bluetoothGatt is guarded by the
 * service's monitor, and characteristic is volatile because the callback thread sets and clears
 * it.
 */
package com.quanetro.pluto.helper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the GATT connection to the trigger device. Once connected it discovers the services itself and
 * enables notifications on the first characteristic that can be both written and notified: commands are
 * written to it and the device's replies arrive as its notifications. State changes and received text go
 * out as broadcasts.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Receivers must filter on these exact action strings to get connection, readiness and data
     * events.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The standard Client Characteristic Configuration descriptor; writing to it is what makes the
     * device send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * The callback thread sets and clears this while writeBytes reads it, hence volatile. It stays
     * null until a matching characteristic is found.
     */
    private volatile BluetoothGattCharacteristic characteristic;

    /**
     * Binding within the same process gives the client this service object directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery must follow every new connection, because the characteristic is
                // cleared on disconnect.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing it makes writes do nothing until discovery finds the characteristic
                // again.
                characteristic = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    // The characteristic must support notify and at least one write type, because
                    // replies and commands share it.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && (properties
                            & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        characteristic = c;
                        // This only enables delivery on the phone; the device starts sending once
                        // the descriptor below is written.
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor == null) {
                            // With no configuration descriptor there is nothing to write, so
                            // readiness is reported at once.
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                        } else {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                        // Only the first match is used, searching services and then
                        // characteristics in the order the device lists them.
                        return;
                    }
                }
            }
            Log.e(TAG, "no characteristic to write and notify");
        }

        // Notifications are on once the device has taken the descriptor write.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Older Android versions call this form, so the value is read from the characteristic.
            broadcastUpdate(c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            broadcastUpdate(value);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(byte[] data) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        // initialize must succeed before connect, which refuses to run while the adapter is null.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    /**
     * Opens a new connection to the device with this address; an earlier connection is closed first.
     */
    public boolean connect(final String address) {
        // checkBluetoothAddress accepts only the colon-separated form with upper-case hex digits,
        // so a lower-case address is refused.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "BluetoothAdapter not initialized or unknown address.");
            return false;
        }
        // Closing first keeps at most one GATT client open.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        synchronized (this) {
            // autoConnect false asks for a direct connection attempt now, not a background wait
            // for the device.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
        }
        return true;
    }

    public synchronized void disconnect() {
        if (bluetoothGatt != null) {
            // disconnect keeps the GATT object, so the DISCONNECTED callback still arrives; close
            // releases it completely.
            bluetoothGatt.disconnect();
        }
    }

    public synchronized void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // Clearing this stops writes even before the disconnect callback arrives.
        characteristic = null;
    }

    public synchronized void writeString(String s) {
        writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void writeBytes(byte[] data) {
        // Writes sent before discovery or after close are dropped without any error.
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        // The value is stored on the shared characteristic object before the write request that
        // sends it.
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }
}
