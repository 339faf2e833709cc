// Replaces the Chileaf band SDK (not served by any registry): a small working WearManager on Android's
// Bluetooth LE API and the standard Heart Rate service.
package com.android.chileaf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import com.android.chileaf.bluetooth.scanner.ScanResult;
import com.android.chileaf.fitness.callback.WearManagerCallbacks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class WearManager {
    private static final String TAG = "WearManager";
    private static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static WearManager instance;

    public interface ScanListener {
        void onScanned(List<ScanResult> results);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WearManagerCallbacks callbacks = new WearManagerCallbacks() {
    };
    private boolean debug;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;

    private WearManager(Context context) {
        this.context = context;
    }

    /** One manager for the application. */
    public static synchronized WearManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WearManager(app);
        return instance;
    }

    public void setManagerCallbacks(WearManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** The band's clock protocol is its maker's and not public, so the replacement leaves the clock alone. */
    public void setUTCTime() {
    }

    private BluetoothAdapter adapter() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Scans for devices that advertise the Heart Rate service; does nothing while Bluetooth is off. */
    public void startScan(ScanListener listener) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) return;
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                onBatchScanResults(Collections.singletonList(result));
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                List<ScanResult> found = new ArrayList<>();
                for (android.bluetooth.le.ScanResult result : results) {
                    found.add(new ScanResult(result.getDevice(), result.getRssi()));
                }
                if (debug) Log.d(TAG, "scanned " + found.size());
                listener.onScanned(found);
            }
        };
        ScanFilter heartRate = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(HEART_RATE_SERVICE)).build();
        scanner.startScan(Collections.singletonList(heartRate), new ScanSettings.Builder().build(), scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        gatt = device.connectGatt(context, autoConnect, gattCallback);
    }

    public void disConnect() {
        if (gatt != null) gatt.disconnect();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            if (debug) Log.d(TAG, device.getAddress() + " state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                main.post(() -> callbacks.onDeviceConnected(device));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                main.post(() -> callbacks.onDeviceDisconnected(device));
            }
        }

        /** Switches heart-rate notifications on: locally, then on the band through its configuration descriptor. */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(HEART_RATE_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) return;
            BluetoothGattCharacteristic measurement = service.getCharacteristic(HEART_RATE_MEASUREMENT);
            if (measurement == null) return;
            gatt.setCharacteristicNotification(measurement, true);
            BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
            if (config != null) gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        /** The framework fills the characteristic's value before this call on every release. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                measurement(gatt.getDevice(), characteristic.getValue());
            }
        }
    };

    /** Parses a Heart Rate Measurement as the Bluetooth Heart Rate Service specification lays it out. */
    private void measurement(BluetoothDevice device, byte[] value) {
        int flags = value[0];
        boolean wide = (flags & 0x01) != 0;
        int heartRate = wide ? uint16(value, 1) : value[1] & 0xFF;
        int offset = wide ? 3 : 2;
        Boolean contactDetected = (flags & 0x04) != 0 ? (flags & 0x02) != 0 : null;
        Integer energyExpended = (flags & 0x08) != 0 ? uint16(value, offset) : null;
        if (energyExpended != null) offset += 2;
        List<Integer> rrIntervals = (flags & 0x10) != 0 ? new ArrayList<>() : null;
        for (int i = offset; rrIntervals != null && i + 1 < value.length; i += 2) rrIntervals.add(uint16(value, i));
        if (debug) Log.d(TAG, device.getAddress() + " heart rate " + heartRate);
        main.post(() -> callbacks.onHeartRateMeasurementReceived(device, heartRate, contactDetected, energyExpended,
                rrIntervals));
    }

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }
}
