/*
 * Tests the peripherals plugin's Bluetooth heart-rate support through its method channel and three
 * event channels, with Robolectric's Bluetooth shadows acting as the system. Each test sets
 * permissions and the adapter's state before calling. Connects are completed by Dart.connectStrap,
 * and results arrive on the ScanResult, Connected and HRM channels. Each answer comes back inside
 * a list, so a null success reads listOf(null).
 */
package com.garvirix.peripherals.peripherals

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Looper
import com.garvirix.Dart
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeripheralsPluginTest {
    private val dart = Dart(PeripheralsPlugin())
    private val address = "00:11:22:33:44:55"

    private fun call(method: String, arguments: Any? = null) = dart.call("com.garvirix.peripherals", method, arguments)

    private fun scanner() = shadowOf(dart.adapter.bluetoothLeScanner)

    private fun startScan(): List<Any?> {
        // Both permissions and an enabled adapter, so scanStart answers at once.
        dart.grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(dart.adapter).setEnabled(true)
        return call("scanStart")
    }

    private fun connect(): BluetoothGatt {
        dart.grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // connect answers at once; the link is completed afterwards on the newest GATT client.
        assertEquals(listOf(null), call("connect", address))
        return dart.connectStrap(dart.adapter.getRemoteDevice(address))
    }

    @Test
    fun getPlatformVersionAnswersTheReleaseAndOtherMethodsAreNotImplemented() {
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}"), call("getPlatformVersion"))
        assertEquals(listOf(Dart.NOT_IMPLEMENTED), call("reboot"))
    }

    @Test
    fun needPermissionsListsWhatIsNotGranted() {
        // Both missing permissions are listed, in this order, inside the one answer.
        assertEquals(listOf(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)), call("needPermissions"))
        dart.grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        assertEquals(listOf(emptyList<String>()), call("needPermissions"))
    }

    @Test
    fun scanStartChecksPermissionsAndAsksToEnableBluetooth() {
        // With nothing granted, the first missing permission comes back as the error message.
        assertEquals(listOf(Dart.Error("Permission", BLUETOOTH_SCAN)), call("scanStart"))

        dart.grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(dart.adapter).setEnabled(false)
        // With the adapter off, the call waits for the result of the enable request, sent under
        // request code 998.
        val refused = call("scanStart")
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(998, request.requestCode)
        assertTrue(refused.isEmpty())
        dart.activityBinding.onActivityResult(998, Activity.RESULT_CANCELED, null)
        dart.idle()
        // A cancelled request answers the pending call with BluetoothNotEnable.
        assertEquals(listOf(Dart.Error("BluetoothNotEnable", null)), refused)

        val accepted = call("scanStart")
        // The adapter is enabled before the result arrives, so the plugin can start the scan.
        shadowOf(dart.adapter).setEnabled(true)
        dart.activityBinding.onActivityResult(998, Activity.RESULT_OK, null)
        dart.idle()
        assertEquals(listOf(null), accepted)
        assertEquals(1, scanner().scanCallbacks.size)
    }

    @Test
    fun heartRateScanResultsReachTheScanResultChannel() {
        val events = dart.listen("com.garvirix.peripherals.event/ScanResult")
        // These results are queued before the scan starts. Only the one advertising 0x180D is
        // expected on the channel; the 0x181D one is dropped.
        scanner().addScanResult(dart.scanResult("00:11:22:33:44:66", "Scale", service = 0x181D))
        scanner().addScanResult(dart.scanResult(address, "Strap"))
        assertEquals(listOf(null), startScan())
        // The codec keeps Integer and Long apart, so rssi is expected here as a Long, while
        // heartRate below is an Int.
        assertEquals(listOf(mapOf("address" to address, "name" to "Strap", "rssi" to -60L)), events)
    }

    @Test
    fun scanStopStopsTheScan() {
        startScan()
        assertEquals(listOf(null), call("scanStop"))
        // No callback left means the scan started earlier was stopped.
        assertTrue(scanner().scanCallbacks.isEmpty())
    }

    @Test
    fun connectListsTheStrapAndSwitchesNotificationsOn() {
        val connected = dart.listen("com.garvirix.peripherals.event/Connected")
        val gatt = connect()
        assertEquals(listOf(listOf(address)), connected)
        // Connecting must end with notifications switched on by writing the enable value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun heartRateNotificationsReachTheHrmChannel() {
        val events = dart.listen("com.garvirix.peripherals.event/HRM")
        // A flags byte of 0 leaves the rate in one byte, so 72 reads as 72.
        dart.notify(connect(), 0x00, 72)
        val event = events.single() as Map<*, *>
        assertEquals(address, event["address"])
        assertEquals(72, event["heartRate"])
        assertTrue(event["timestamp"] is Long)
        // The value's flags byte, not the characteristic, says that this rate takes 16 bits.
        dart.notify(connect(), 0x01, 0x2C, 0x01)
        // The two bytes are read low byte first: 0x2C + 0x01 * 256 = 300.
        assertEquals(300, (events.last() as Map<*, *>)["heartRate"])
    }

    @Test
    fun disconnectClosesThatLink() {
        val connected = dart.listen("com.garvirix.peripherals.event/Connected")
        val gatt = connect()
        assertEquals(listOf(null), call("disconnect", address))
        // disconnect both drops the link and closes the client.
        assertFalse(shadowOf(gatt).isConnected)
        assertTrue(shadowOf(gatt).isClosed)
        // Once nothing is connected, the Connected channel's latest event is an empty list.
        assertEquals(emptyList<String>(), connected.last())
    }

    @Test
    fun connectingAnAddressAgainClosesItsEarlierClient() {
        val first = connect()
        val second = connect()
        // The earlier client for the same address is closed, and the new one stays open.
        assertTrue(shadowOf(first).isClosed)
        assertFalse(shadowOf(second).isClosed)
    }

    @Test
    fun theConnectedListFollowsTheSystemEverySecond() {
        val connected = dart.listen("com.garvirix.peripherals.event/Connected")
        dart.grant(BLUETOOTH_CONNECT)
        val manager = dart.app.getSystemService(BluetoothManager::class.java)
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dart.adapter.getRemoteDevice(address))
        // The system now reports the device as connected. Advancing the clock one second runs the
        // plugin's check, which sends the new list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(listOf(address)), connected)
    }
}
