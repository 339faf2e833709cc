/*
 * Robolectric tests drive the heart-rate band part of SensorPlugin through the Dart helper and the
 * shadow Bluetooth stack. scan() listens for scan events and starts a scan over two seeded
 * results. connect() builds on scan(), and its reply stays empty until dart.connectStrap runs. The
 * plugin is kept in a field so a test can detach it from its activity.
 */
package com.garvirix.sensor

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import com.garvirix.Dart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SportWearTest {
    private val plugin = SensorPlugin()
    private val dart = Dart(plugin)
    private val address = "00:11:22:33:44:55"
    /**
     * The band in the form the API calls take: address, name and two entries left null.
     */
    private val wear = listOf(address, "Band", null, null)
    /**
     * The band in the form events send it: rssi is the scan's -60, and 0 once connected.
     */
    private val band = mapOf("address" to address, "name" to "Band", "rssi" to -60L)

    init {
        dart.grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    }

    private fun scanner() = shadowOf(dart.adapter.bluetoothLeScanner)

    private fun scan(): List<Any?> {
        val events = dart.listen("com.garvirix.sensor.event/SportWearScanResult")
        // Only the band reaches the event; the scale, advertising service 0x181D, is left out.
        scanner().addScanResult(dart.scanResult("00:11:22:33:44:66", "Scale", service = 0x181D))
        scanner().addScanResult(dart.scanResult(address, "Band"))
        assertEquals(listOf(listOf(null)), dart.api("sportWearScanStart"))
        return events
    }

    private fun connect(): BluetoothGatt {
        scan()
        val answer = dart.api("sportWearConnect", wear)
        assertTrue(answer.isEmpty())
        val gatt = dart.connectStrap(dart.adapter.getRemoteDevice(address))
        assertEquals(listOf(listOf(null)), answer)
        return gatt
    }

    @Test
    fun scanSendsTheHeartRateBandsUntilStopped() {
        assertEquals(listOf(listOf(band)), scan())
        assertEquals(listOf(listOf(null)), dart.api("sportWearScanStop"))
        // Stopping removes the plugin's callback from the shadow scanner.
        assertTrue(scanner().scanCallbacks.isEmpty())
    }

    @Test
    fun askEnableBluetoothAnswersAtOnceOrAfterThePrompt() {
        shadowOf(dart.adapter).setEnabled(true)
        assertEquals(listOf(listOf(true)), dart.api("askEnableBluetooth"))

        shadowOf(dart.adapter).setEnabled(false)
        // With Bluetooth off, the plugin starts the enable request with code 11 and answers only
        // once that result comes back; a cancel gives false.
        val answer = dart.api("askEnableBluetooth")
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(11, request.requestCode)
        assertTrue(answer.isEmpty())
        dart.activityBinding.onActivityResult(11, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(false)), answer)

        // Once detached from the activity, the same call answers a RuntimeException instead of
        // prompting.
        plugin.onDetachedFromActivity()
        assertEquals("RuntimeException", (dart.api("askEnableBluetooth").single() as List<*>)[1])
    }

    @Test
    fun connectAnswersWhenConnectedAndSendsHeartRates() {
        val connected = dart.listen("com.garvirix.sensor.event/SportWearConnected")
        val hrm = dart.listen("com.garvirix.sensor.event/HRM")
        val gatt = connect()
        assertEquals(listOf(listOf(band + ("rssi" to 0L))), connected)
        // Connecting ends with notifications switched on through the band's configuration
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        // 8-bit rate, contact supported and detected, two RR intervals.
        dart.notify(gatt, 0x16, 75, 0x00, 0x04, 0x10, 0x04)
        // 16-bit rate, contact supported but lost, energy expended, no RR intervals.
        dart.notify(gatt, 0x0D, 0x2C, 0x01, 0x10, 0x00)
        // In the first packet, flags 0x16 clear bit 0, so the rate is the byte 75; bits 2 and 1
        // give contact true; bit 4 reads RR 0x0400 = 1024 and 0x0410 = 1040. In the second, 0x0D
        // sets bit 0, so the rate is 0x012C = 300; bit 2 without bit 1 gives false; bit 3 skips
        // energy 0x0010; with bit 4 clear, RR is null.
        assertEquals(listOf(75L, true, listOf(1024L, 1040L)), (hrm[0] as List<*>).drop(1))
        assertEquals(listOf(300L, false, null), (hrm[1] as List<*>).drop(1))
        assertTrue((hrm[0] as List<*>)[0] is Long)
    }

    @Test
    fun connectToABandNeverScannedOrThatDropsTheAttemptAnswersAnError() {
        val reply = dart.api("sportWearConnect", wear).single() as List<*>
        assertEquals("RuntimeException", reply[1])

        scan()
        val failed = dart.api("sportWearConnect", wear)
        // The attempt times out: the stack reports error 133 and the disconnected state.
        val gatt = shadowOf(dart.adapter.getRemoteDevice(address)).bluetoothGatts.last()
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        // The error reply arrives only after queued work has run.
        dart.idle()
        assertEquals("RuntimeException", (failed.single() as List<*>)[1])
    }

    @Test
    fun disconnectOrALostLinkRemovesTheBand() {
        val connected = dart.listen("com.garvirix.sensor.event/SportWearConnected")
        val gatt = connect()
        assertEquals(listOf(listOf(null)), dart.api("sportWearDisconnect", wear))
        // After the disconnect, the latest connected event is an empty list.
        dart.idle()
        assertEquals(emptyList<Any>(), connected.last())

        // Reconnecting adds the band back, and an ACL disconnect broadcast removes it again.
        shadowOf(gatt).notifyConnection(address)
        dart.idle()
        assertEquals(1, (connected.last() as List<*>).size)
        val lost = Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.device)
        dart.app.sendBroadcast(lost)
        dart.idle()
        assertEquals(emptyList<Any>(), connected.last())
    }
}
