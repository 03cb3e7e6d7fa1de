package com.quanetro.pluto;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.quanetro.pluto.helper.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Host wiring for Robolectric (robolectric.properties names it): Robolectric creates no bound service by itself, so
 * this creates the app's BluetoothLeService and hands its binder to bindService, as Android would; then App starts
 * as usual.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        IBinder binder = Robolectric.buildService(BluetoothLeService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, BluetoothLeService.class), binder);
        super.onCreate();
    }
}
