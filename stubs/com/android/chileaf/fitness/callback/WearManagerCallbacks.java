// Replaces the Chileaf band SDK (not served by any registry): WearManager's callbacks, on the main thread.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;
import java.util.List;

public abstract class WearManagerCallbacks {
    public void onDeviceConnected(BluetoothDevice device) {
    }

    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    public void onBatteryLevelChanged(BluetoothDevice device, int batteryValue) {
    }

    /** contactDetected, energyExpended and rrIntervals (units of 1/1024 s) are null when the band sends none. */
    public void onHeartRateMeasurementReceived(BluetoothDevice device, int heartRate, Boolean contactDetected,
                                               Integer energyExpended, List<Integer> rrIntervals) {
    }
}
