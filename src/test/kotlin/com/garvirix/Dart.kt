/*
 * Stands in for the Flutter side in the tests. It builds a resumed activity, binds the given
 * plugins to one shared messenger, and sends method calls, SensorApi messages and event-channel
 * listens through that messenger. Each send is followed by idling the main looper, so posted work
 * runs before the test looks at the results. The Bluetooth helpers play a heart-rate strap: an
 * advertisement for scans, a GATT link offering the heart-rate characteristic, and notifications
 * on it.
 */
package com.garvirix

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays Flutter's part for the tests: attaches plugins as the registrant does and speaks for Dart. */
class Dart(vararg plugins: FlutterPlugin) {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shared by plugins and tests; a channel a test makes on it reaches the plugin holding a
     * handler for that name.
     */
    val messenger = BinaryMessenger()
    /**
     * setup() drives the activity from creation to resumed, so activity-aware plugins get a live
     * activity.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter!!

    init {
        for (plugin in plugins) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
            (plugin as? ActivityAware)?.onAttachedToActivity(activityBinding)
        }
    }

    /**
     * A data class, so tests compare errors by code and message; details are dropped.
     */
    data class Error(val code: String?, val message: String?)

    /** What came back: answers or events, with errors as Error and NOT_IMPLEMENTED, END markers. */
    class Recorder : MethodChannel.Result, EventChannel.EventSink {
        val items = mutableListOf<Any?>()
        override fun success(result: Any?) { items.add(result) }
        override fun error(code: String?, message: String?, details: Any?) { items.add(Error(code, message)) }
        override fun notImplemented() { items.add(NOT_IMPLEMENTED) }
        override fun endOfStream() { items.add(END) }
    }

    /**
     * Returns the live list after one idle. An immediate answer gives one element; a pending one
     * leaves the list empty until it fills later.
     */
    fun call(channel: String, method: String, arguments: Any? = null): List<Any?> =
        Recorder().also { MethodChannel(messenger, channel).invokeMethod(method, arguments, it); idle() }.items

    /** A SensorApi call; its replies (one list each) arrive in the returned list. */
    fun api(method: String, vararg arguments: Any?): List<Any?> = mutableListOf<Any?>().also { replies ->
        BasicMessageChannel(messenger, "dev.flutter.pigeon.SensorApi.$method", StandardMessageCodec.INSTANCE)
            .send(arguments.toList()) { replies.add(it) }
        // Each reply is the raw list: one element on success, three strings on error.
        idle()
    }

    /**
     * Events are kept in order, with errors as Error and the end of the stream as END.
     */
    fun listen(channel: String, arguments: Any? = null): List<Any?> =
        Recorder().also { EventChannel(messenger, channel).listen(arguments, it); idle() }.items

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Runs only work already due on the main looper; delayed work needs idleFor, as the one-second
     * check in the peripherals test shows.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A strap's advertisement: flags, one 16-bit service UUID and its name. */
    fun scanResult(address: String, name: String, service: Int = 0x180D): ScanResult {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The service UUID is written low byte first, so 0x180D gives 0x0D and then 0x18. The byte
        // before the name counts the name plus one, which is 6 for "Strap".
        val record = byteArrayOf(2, 1, 6, 3, 3, service.toByte(), (service shr 8).toByte(), (name.length + 1).toByte(), 9) +
            name.toByteArray()
        // Every result reports an RSSI of -60, which the scan test expects back.
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L)
    }

    /** Connects the device's GATT link and lets it offer the Heart Rate service when discovered. */
    fun connectStrap(device: BluetoothDevice): BluetoothGatt {
        // Takes the latest GATT client made for this device, so after a second connect it is the
        // newer one.
        val gatt = shadowOf(device).bluetoothGatts.last()
        val service = BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val measurement = BluetoothGattCharacteristic(uuid(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        measurement.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(measurement)
        // The service is offered only once the plugin runs discovery.
        shadowOf(gatt).addDiscoverableService(service)
        // Reports the link as connected; idling lets the plugin's connection callback, discovery
        // and descriptor write run.
        shadowOf(gatt).notifyConnection(device.address)
        idle()
        return gatt
    }

    /** A heart-rate notification, delivered as the framework does. */
    fun notify(gatt: BluetoothGatt, vararg value: Int) {
        val measurement = gatt.getService(uuid(0x180D)).getCharacteristic(uuid(0x2A37))
        // Each Int keeps only its low 8 bits, so a 16-bit rate must be given as two bytes, low
        // byte first.
        val bytes = value.map { it.toByte() }.toByteArray()
        // Set as well as passed, so the characteristic's value and the callback's value argument
        // hold the same bytes.
        measurement.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, bytes)
        idle()
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
        const val END = "endOfStream"
        /**
         * Fills the 16-bit number into the Bluetooth base UUID, so 0x180D gives
         * 0000180d-0000-1000-8000-00805f9b34fb.
         */
        fun uuid(short: Int): UUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short))
    }
}
