/*
 * Bridges Flutter to Android Bluetooth LE heart-rate peripherals. Method calls on one channel
 * start and stop scans, connect and disconnect, while three event channels push scan hits, the
 * connected address list and heart-rate readings. A scan reports only devices advertising the
 * heart-rate service, and connecting opens a GATT client kept per address. That client's callback
 * discovers services, enables notifications and decodes each measurement, while a once-a-second
 * loop republishes the system's connected list. Work runs on one main-thread scope whose job is
 * cancelled when the engine detaches, and enabling Bluetooth suspends a scan until the activity
 * result arrives through a one-slot channel.
 */
package com.garvirix.peripherals.peripherals

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import androidx.core.app.ActivityCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/** PeripheralsPlugin */
class PeripheralsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Parent of every coroutine launched here; cancelling it in onDetachedFromEngine ends the
     * flush loop and any queued event sends.
     */
    private val job: CompletableJob = Job()
    private val scope: CoroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main
    }
    /**
     * One-slot handoff to a scanStart suspended on the enable prompt: onActivityResult sends the
     * user's answer, and an activity detach sends false.
     */
    private val channelBluetoothEnable = Channel<Boolean>(1)
    private lateinit var channelScanResult: AppEventChannel
    private lateinit var channelConnected: AppEventChannel
    private lateinit var channelHRM: AppEventChannel

    /**
     * Set only while attached to an activity; scanStart needs it to launch the enable prompt.
     */
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Throws PException carrying the permission name; scanStart catches it and passes its code,
     * message and detail to result.error.
     */
    private fun checkPermission(p: String) {
        if (ActivityCompat.checkSelfPermission(
                applicationContext, p
            ) != PackageManager.PERMISSION_GRANTED
        ) throw PException("Permission", p, null)
    }

    private fun addNeedPermission(p: String, list: MutableList<String>) {
        if (ActivityCompat.checkSelfPermission(
                applicationContext, p
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            list.add(p)
        }
    }

    /**
     * Replies with the permissions from getAllPermissions that are not yet granted, or an empty
     * list when all are.
     */
    private fun needPermissions(result: Result) {
        val list = mutableListOf<String>()
        for (p in getAllPermissions()) {
            addNeedPermission(p, list)
        }
        result.success(list)
    }

    private fun getAllPermissions(): List<String> {
        val list = mutableListOf<String>()
        // Android 12 and later use the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions;
        // older releases need the legacy pair plus fine location for LE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN)
            list.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            list.add(Manifest.permission.BLUETOOTH)
            list.add(Manifest.permission.BLUETOOTH_ADMIN)
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return list
    }

    private lateinit var applicationContext: Context

    /**
     * The event channels must exist before workFlushConnected starts, because the loop sends on
     * channelConnected.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "com.garvirix.peripherals")
        channel.setMethodCallHandler(this)
        channelScanResult = AppEventChannel(
            flutterPluginBinding.binaryMessenger,
            EVENT_CHANNEL_SCAN_RESULT
        )
        channelConnected =
            AppEventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_CONNECTED)
        channelHRM =
            AppEventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_HRM)
        workFlushConnected()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "needPermissions" -> needPermissions(result)
            "scanStart" -> {
                // Runs in a coroutine because scanStart may suspend until the enable prompt
                // returns; the result is answered from inside it.
                scope.launch {
                    scanStart(result)
                }
            }
            "scanStop" -> scanStop(result)
            "connect" -> connect(call.arguments as String, result)
            "disconnect" -> disconnect(call.arguments as String, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops the flush loop and queued sends, then stops any scan and closes every GATT client
        // so none outlives the engine.
        job.cancel()
        channel.setMethodCallHandler(null)
        scanStopInner()
        gattMap.values.forEach { it.close() }
    }

    /**
     * Each map is keyed by device address: the latest scan result, the GATT client made by
     * connect, and the addresses reported as connected, which is guarded by locking on itself.
     */
    private val scanResults: MutableMap<String, ScanResult> = mutableMapOf()
    private val gattMap: MutableMap<String, BluetoothGatt> = mutableMapOf()
    private val connectedAddress: MutableSet<String> = mutableSetOf()

    private suspend fun scanStart(result: Result) {
        try {
            val bluetoothManager =
                applicationContext.getSystemService(BluetoothManager::class.java)
            val adapter =
                bluetoothManager.adapter
            if (adapter == null) {
                result.error("NoBluetooth", null, null)
                return
            }
            // Any missing permission throws here, so no scan starts unless all of them are
            // granted.
            for (p in getAllPermissions()) {
                checkPermission(p)
            }

            if (!adapter.isEnabled) {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Drops a stale answer left in the one-slot channel so the receive below waits for
                // this prompt's result.
                channelBluetoothEnable.tryReceive()
                // With no attached activity the !! throws, and the generic catch reports it as a
                // Bluetooth error.
                activityBinding!!.activity.startActivityForResult(intent, codeEnableBluetooth)
                // Suspends without blocking the main thread until a true or false arrives on
                // channelBluetoothEnable.
                if (!channelBluetoothEnable.receive()) {
                    result.error("BluetoothNotEnable", null, null)
                    return
                }
            }
            val bluetoothScanner = adapter.bluetoothLeScanner
            // Stopping first lets a repeated scanStart restart the scan instead of registering the
            // same callback twice.
            bluetoothScanner.stopScan(leScanCallback)
            bluetoothScanner.startScan(leScanCallback)
            Log.d(TAG, "scanStart: ok")
            result.success(null)
        } catch (e: PException) {
            result.error(e.code, e.message, e.detail)
        } catch (e: Exception) {
            result.error("Bluetooth", e.message, e.stackTraceToString())
        }
    }

    private fun scanStop(result: Result) {
        scanStopInner()
        result.success(null)
    }

    private fun scanStopInner() {
        val bluetoothManager =
            applicationContext.getSystemService(BluetoothManager::class.java)
        val adapter =
            bluetoothManager.adapter
        if (adapter != null) {
            val bluetoothScanner = adapter.bluetoothLeScanner
            // The LE scanner is null while the adapter is off, so nothing is stopped then.
            bluetoothScanner?.stopScan(leScanCallback)
        }
    }

    private fun connect(address: String, result: Result) {
        // Any scan is stopped before connecting; autoConnect false asks for a direct connection
        // attempt.
        scanStopInner()
        val bluetoothManager =
            applicationContext.getSystemService(BluetoothManager::class.java)
        val adapter =
            bluetoothManager.adapter
        if (adapter != null) {
            val device = adapter.getRemoteDevice(address)
            val gatt = device.connectGatt(applicationContext, false, bluetoothGattCallback)
            // A client left from an earlier connect to this address is closed, so none leaks.
            gattMap.put(address, gatt)?.close()
        }
        // Answers success even with no adapter; the connection outcome arrives later on the
        // Connected event channel.
        result.success(null)
    }

    private fun disconnect(address: String, result: Result) {
        // Only requests the disconnect, and an unknown address does nothing; closing the client
        // and removing it from gattMap happen once STATE_DISCONNECTED arrives.
        gattMap[address]?.disconnect()
        result.success(null)
    }

    private fun workFlushConnected() {
        scope.launch {
            // Repeats every second until job is cancelled, so the first refresh comes one second
            // after attach.
            while (isActive) {
                delay(1000)
                flushConnected()
            }
        }
    }

    /**
     * Replaces the set with the system's GATT connection list each tick, so links dropped without
     * a callback still disappear; on Android 12 and later, without BLUETOOTH_CONNECT nothing is
     * emitted.
     */
    private fun flushConnected() {
        val bluetoothManager =
            applicationContext.getSystemService(BluetoothManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val lst = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
        synchronized(connectedAddress) {
            connectedAddress.clear()
            for (device in lst) {
                connectedAddress.add(device.address)
            }
            // Sends a copy of the set taken under the lock, so later edits don't change what
            // Flutter receives.
            channelConnected.success(connectedAddress.toList())
        }
    }

    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Null when the result has no scan record or no advertised service UUIDs, and it is
            // then dropped just like a false.
            val hrService = result.scanRecord?.serviceUuids?.contains(ParcelUuid(heartRateService))
            if (hrService != true) return
            // The name falls back to an empty string when the record carries none, and rssi is
            // widened to Long for the event map.
            val name = result.scanRecord?.deviceName ?: ""
            val address = result.device.address
            // A newer result for the same address replaces the earlier one.
            scanResults[address] = result
            scope.launch {
                channelScanResult.success(
                    mapOf(
                        "address" to address,
                        "name" to name,
                        "rssi" to result.rssi.toLong(),
                    )
                )
            }
        }
    }

    // Enables heart rate measurement notifications on the connected device.
    fun startRcv(gatt: BluetoothGatt) {
        val service = gatt.getService(heartRateService)
        Log.i(TAG, "心率服务 ${service.uuid}")
        val character = service.getCharacteristic(heartRateCharacteristic)
        Log.i(TAG, "心率测量 ")
        // This only routes notifications to this client; the descriptor write below is what asks
        // the device to start sending them.
        val notificationSet = gatt.setCharacteristicNotification(character, true)
        Log.i(TAG, "startRcv: $notificationSet")
        val descriptor = character.getDescriptor(clientCharacteristicConfiguration)
        // Android 13 added a writeDescriptor that takes the value; older releases need the value
        // set on the descriptor before writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            )
        } else {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }
    }

    private val bluetoothGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Returns early only for a connect report with a failed status; a failed disconnect
            // still goes through, so its client is closed.
            if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) return
            scope.launch {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // successfully connected to the GATT Server
                    synchronized(connectedAddress) {
                        connectedAddress.add(gatt.device.address)
                        channelConnected.success(connectedAddress.toList())
                    }
                    // The discovery result arrives in onServicesDiscovered, which then calls
                    // startRcv.
                    gatt.discoverServices()

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // disconnected from the GATT Server
                    synchronized(connectedAddress) {
                        connectedAddress.remove(gatt.device.address)
                        channelConnected.success(connectedAddress.toList())
                    }
                    gatt.close()
                    // The two-argument remove deletes the entry only if it still maps to this
                    // client, so a newer client made by connect for the same address is kept.
                    gattMap.remove(gatt.device.address, gatt)
                }
            }
        }

        // New services discovered
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // On failure nothing is enabled, so this device sends no readings.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            Log.i(TAG, "onServicesDiscovered: ok")
            scope.launch {
                startRcv(gatt)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            if (characteristic.uuid != heartRateCharacteristic) return
            // The first byte holds flags, and bit 0 picks the value width. Flags 0x00 with bytes
            // 00 48 give 72 as UINT8 at offset 1, and flags 0x01 with bytes 01 2C 01 give
            // little-endian UINT16 0x012C, which is 300.
            val flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
            val format = if (flag and 0x01 == 1) {
                BluetoothGattCharacteristic.FORMAT_UINT16
            } else {
                BluetoothGattCharacteristic.FORMAT_UINT8
            }
            val heartRate = characteristic.getIntValue(format, 1)
            scope.launch {
                channelHRM.success(
                    mapOf(
                        "address" to gatt.device.address,
                        "heartRate" to heartRate,
                        "timestamp" to System.currentTimeMillis(),
                    )
                )
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activityBinding = binding
        // Registering lets the enable prompt's answer reach onActivityResult.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        // Sending false lets a scanStart still waiting on the prompt resume and report
        // BluetoothNotEnable instead of waiting forever.
        channelBluetoothEnable.trySend(false)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        // Sending false resumes a waiting scanStart, the same as on a configuration-change detach.
        channelBluetoothEnable.trySend(false)
    }

    /**
     * Claims only the enable-Bluetooth request code: RESULT_OK maps to true and any other result
     * code to false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            codeEnableBluetooth -> {
                channelBluetoothEnable.trySend(resultCode == Activity.RESULT_OK)
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "PeripheralsPlugin"
        private const val EVENT_CHANNEL_SCAN_RESULT =
            "com.garvirix.peripherals.event/ScanResult"
        private const val EVENT_CHANNEL_CONNECTED = "com.garvirix.peripherals.event/Connected"
        private const val EVENT_CHANNEL_HRM = "com.garvirix.peripherals.event/HRM"
        /**
         * The request code startActivityForResult uses for the enable prompt and onActivityResult
         * matches.
         */
        const val codeEnableBluetooth = 998

        /**
         * Parsed once on first use; used to filter scan results and to locate the service, its
         * measurement characteristic and that characteristic's notification descriptor.
         */
        val heartRateService: UUID by lazy {
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        }
        val heartRateCharacteristic: UUID by lazy {
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        }
        val clientCharacteristicConfiguration: UUID by lazy {
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        }
    }
}
