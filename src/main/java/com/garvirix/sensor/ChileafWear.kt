/*
 * Connects the plugin to a wearable SDK's WearManager for scanning, connecting and heart-rate
 * data. Each scan batch is merged into scanResults by device address. A connect request looks up
 * the scanned device and keeps the caller's result until the manager reports a connection or
 * disconnection for that address. Every change to connected, whether from the manager callbacks or
 * from the system's ACL-disconnect broadcast, sends the whole connected list to the plugin on the
 * main thread. The manager is held in the companion object and stays null until init runs, so scan
 * and connect calls made earlier do nothing.
 */
package com.garvirix.sensor

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.annotation.IntRange
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import com.android.chileaf.WearManager
import com.android.chileaf.bluetooth.scanner.ScanResult
import com.android.chileaf.fitness.callback.WearManagerCallbacks
import kotlinx.coroutines.launch

class ChileafWear(private val plugin: SensorPlugin) {
    companion object {
        /**
         * Request code passed to startActivityForResult; the host activity has to hand the
         * matching result to onResultEnableBluetooth.
         */
        const val RequestCodeEnableBluetooth = 11
        private const val TAG = "ChileafWear"
        /**
         * Held in the companion object, so every ChileafWear shares it, and each init call
         * replaces it.
         */
        private var instance: WearManager? = null
    }

    /**
     * Assigned only when askEnableBluetooth actually launches the enable dialog, so
     * onResultEnableBluetooth must only follow such a launch.
     */
    private lateinit var resultEnableBluetooth: Messages.Result<Boolean>
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val scope = ChileafWearScope()

    //已连接的手表
    var connected: HashMap<String, WearDevice> = HashMap()

    //扫描到的手表
    var scanResults: HashMap<String, ScanResult> = HashMap()

    //手表连接结果
    private val resultConnected: HashMap<String, Messages.Result<Void>> = HashMap()

    /**
     * Registers the ACL-disconnect receiver and the manager callbacks before the adapter check, so
     * close must later unregister that receiver.
     */
    fun init(context: Context) {
        instance = WearManager.getInstance(context)
        //bt 断开
        val blueDisconnect = IntentFilter()
        blueDisconnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // ACL-level disconnects reported by the system also clear connected, alongside the
        // manager's own disconnect callback.
        context.registerReceiver(receiver, blueDisconnect)
        instance!!.setManagerCallbacks(object : WearManagerCallbacks() {
            override fun onDeviceConnected(@NonNull device: BluetoothDevice) {
                val wd = Messages.SportWear()
                wd.address = device.address
                wd.name = device.name
                // Keyed by MAC address, so a device that reconnects overwrites its earlier entry.
                connected[device.address] = WearDevice(device, wd)
                // Completes the pending connect for this address, if there is one, and then
                // removes it so that no later callback can answer it a second time.
                resultConnected[device.address]?.success(null)
                resultConnected.remove(device.address)
                Log.d(TAG, "onDeviceConnected: ${device.address}")
                onSportWearConnectedChanged()
            }

            override fun onDeviceDisconnected(@NonNull device: BluetoothDevice) {
                connected.remove(device.address)
                // A pending connect that ends disconnected has failed.
                resultConnected.remove(device.address)?.error(RuntimeException("连接失败"))
                Log.d(TAG, "onDeviceDisconnected: ${device.address}")
                onSportWearConnectedChanged()
            }

            override fun onBatteryLevelChanged(device: BluetoothDevice, batteryValue: Int) {
                // Only updates the stored message of a connected device; unknown addresses are
                // ignored and nothing is sent to the plugin.
                connected[device.address]?.msg?.batteryLevel = batteryValue.toLong()
            }

            override fun onHeartRateMeasurementReceived(
                @NonNull device: BluetoothDevice,
                @IntRange(from = 0) heartRate: Int,
                contactDetected: Boolean?,
                energyExpended: Int?,
                @Nullable rrIntervals: List<Int>?
            ) {
                val hrMsg = Messages.HeartRateMeasurement()
                // Stamped with the phone's clock when the packet arrives; a null RR list stays
                // null, and energyExpended is not forwarded.
                hrMsg.timestampMill = System.currentTimeMillis()
                hrMsg.heartRate = heartRate.toLong()
                hrMsg.contactDetected = contactDetected
                hrMsg.rrIntervals = rrIntervals?.map { it.toLong() }
                plugin.channelHRM.success(hrMsg.toList())
            }
        })
        instance!!.setUTCTime()
        instance!!.setDebug(false)
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
        // Without a Bluetooth adapter, init ends by throwing.
        if (bluetoothAdapter == null) throw RuntimeException("不支持蓝牙")
    }

    fun close(context: Context) {
        context.unregisterReceiver(receiver)
    }

    /**
     * A missing adapter or one that is already on is answered with true at once; otherwise the
     * answer waits for the system dialog's result.
     */
    fun askEnableBluetooth(result: Messages.Result<Boolean>, activity: Activity) {
        if (bluetoothAdapter != null && !bluetoothAdapter!!.isEnabled) {
            resultEnableBluetooth = result
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivityForResult(enableBtIntent, RequestCodeEnableBluetooth)
        } else {
            result.success(true)
        }
    }

    fun onResultEnableBluetooth(resultCode: Int) {
        // Only RESULT_OK gives true; a cancelled dialog gives false.
        resultEnableBluetooth.success(resultCode == Activity.RESULT_OK)
    }

    fun scanStart() {
        // A device seen again replaces its older entry, for example with a fresher rssi. Entries
        // are never removed here, so every batch resends the whole list collected so far.
        instance?.startScan {
            it.forEach { scanResult ->
                scanResults[scanResult.device.address] = scanResult
            }
            onSportWearScanResult()
        }
    }

    fun scanStop() {
        instance?.stopScan()
    }

    fun sportWearConnect(wear: Messages.SportWear, result: Messages.Result<Void>) {
        // Only devices that a scan has found can be connected; an unknown address fails
        // immediately.
        val scanResult = scanResults[wear.address]
        if (scanResult != null) {
            // Replaces any earlier pending result for the same address.
            resultConnected[wear.address ?: ""] = result
            instance?.connect(scanResult.device, true)
        } else {
            result.error(RuntimeException("不存在"))
        }
    }

    fun disconnect(wear: Messages.SportWear) {
        instance?.disConnect()
    }

    //手表广播
    private fun onSportWearScanResult() {
        // The snapshot is built on the calling thread, with rssi widened to Long, and then sent on
        // the main thread through scope.
        val msg = ArrayList<Map<String, Any>>()
        scanResults.values.forEach {
            val one = HashMap<String, Any>()
            one["address"] = it.device.address
            one["name"] = it.device.name
            one["rssi"] = it.rssi.toLong()
            msg.add(one)
        }
        scope.launch {
            plugin.channelSportWearScanResult.success(msg)
        }
    }

    // 手表连接状态发生变化
    private fun onSportWearConnectedChanged() {
        val msg = ArrayList<Map<String, Any>>()
        connected.values.forEach {
            val one = HashMap<String, Any>()
            one["address"] = it.device.address
            one["name"] = it.device.name
            // Falls back to 0 when the message has no rssi; onDeviceConnected does not set one.
            one["rssi"] = it.msg.rssi ?: 0L
            msg.add(one)
        }
        scope.launch {
            plugin.channelSportWearConnected.success(msg)
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    // From API 33 (TIRAMISU) on, the typed getParcelableExtra overload is used;
                    // older releases use the untyped one.
                    val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE,
                            BluetoothDevice::class.java
                        )
                    } else {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    // An intent without a device is ignored. An address that is not in connected
                    // still triggers a list push.
                    if (device != null) {
                        connected.remove(device.address)
                        onSportWearConnectedChanged()
                    }
                }
            }
        }
    }
}
