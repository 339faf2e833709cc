/*
 * Robolectric tests drive SensorPlugin through the Dart helper: each test listens on an event
 * channel or makes an API call, feeds readings through the shadow sensor and location services,
 * and compares what arrived. dart.api returns the replies received so far. A success is a
 * one-element list holding the result, so a void call gives listOf(listOf(null)); a failure has
 * three entries, the second being the exception's simple name. JUnit builds a fresh instance,
 * helper and permission grant for every test.
 */
package com.garvirix.sensor

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import com.garvirix.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorPluginTest {
    private val dart = Dart(SensorPlugin())
    private val locationManager = dart.app.getSystemService(LocationManager::class.java)

    init {
        dart.grant(ACCESS_FINE_LOCATION)
    }

    /**
     * Altitude is set only when given, so otherwise the location reports none; the stream then
     * sends null for it, while getCurrentPosition sends 0.0.
     */
    private fun fix(latitude: Double, altitude: Double? = null) = android.location.Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 13.4
        altitude?.let { this.altitude = it }
        accuracy = 5f
        speed = 1.5f
        time = 1_700_000_000_000L
    }

    /**
     * Runs pending work after the fix is delivered, so the event has arrived before the test
     * asserts.
     */
    private fun send(location: android.location.Location) {
        shadowOf(locationManager).simulateLocation(location)
        dart.idle()
    }

    @Test
    fun orientationSendsTheFusedAngles() {
        val sensors = shadowOf(dart.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // Both sensors are registered before listening, so they exist when the stream starts; each
        // reading then gives one event, hence the count of two.
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        val events = dart.listen("com.garvirix.sensor.event/orientation")
        val gravity = floatArrayOf(1f, 2f, 9f)
        val field = floatArrayOf(20f, 5f, -40f)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, field).build())

        // The expected angles come from the same platform calls. getOrientation yields azimuth,
        // pitch and roll, and the event sends pitch, roll and azimuth as doubles.
        val rotation = FloatArray(9)
        val angles = FloatArray(3)
        SensorManager.getRotationMatrix(rotation, null, gravity, field)
        SensorManager.getOrientation(rotation, angles)
        assertEquals(2, events.size)
        assertEquals(listOf(angles[1], angles[2], angles[0]).map { it.toDouble() }, events.last())
    }

    @Test
    fun locationSendsFixesUntilStopped() {
        val events = dart.listen("com.garvirix.sensor.event/location")
        assertEquals(listOf(listOf(null)), dart.api("locationStart", 0L, 0.0))
        send(fix(52.5, altitude = 34.0))
        send(fix(52.6))
        // Each event lists latitude, longitude, altitude, accuracy, an entry left null here, speed
        // and time.
        assertEquals(
            listOf(
                listOf(52.5, 13.4, 34.0, 5.0, null, 1.5, 1_700_000_000_000L),
                listOf(52.6, 13.4, null, 5.0, null, 1.5, 1_700_000_000_000L),
            ),
            events
        )
        assertEquals(listOf(listOf(null)), dart.api("locationStop"))
        // After locationStop a further fix adds no event, so the count stays at two.
        send(fix(52.7))
        assertEquals(2, events.size)
    }

    @Test
    fun isLocationServiceOpenFollowsTheSetting() {
        shadowOf(locationManager).setLocationEnabled(false)
        assertEquals(listOf(listOf(false)), dart.api("isLocationServiceOpen"))
        shadowOf(locationManager).setLocationEnabled(true)
        assertEquals(listOf(listOf(true)), dart.api("isLocationServiceOpen"))
    }

    @Test
    fun dpiAnswersTheDisplayMetrics() {
        val metrics = dart.app.resources.displayMetrics
        assertEquals(listOf(listOf(metrics.xdpi.toDouble())), dart.api("getXDPI"))
        assertEquals(listOf(listOf(metrics.ydpi.toDouble())), dart.api("getYDPI"))
    }

    @Test
    fun getCurrentPositionAnswersTheLastFixOrAFreshOne() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.5, altitude = 34.0))
        // The last known fix is answered at once; this reply carries null for speed and time,
        // though the fix has both.
        assertEquals(listOf(listOf(listOf(52.5, 13.4, 34.0, 5.0, null, null, null))), dart.api("getCurrentPosition", false))

        // A fresh fix leaves the reply empty until the next location is simulated.
        val fresh = dart.api("getCurrentPosition", true)
        assertTrue(fresh.isEmpty())
        send(fix(52.6))
        assertEquals(listOf(listOf(listOf(52.6, 13.4, 0.0, 5.0, null, null, null))), fresh)

        // With location switched off, a fresh fix fails with a RuntimeException at once instead of
        // waiting.
        shadowOf(locationManager).setLocationEnabled(false)
        val none = dart.api("getCurrentPosition", true).single() as List<*>
        assertEquals("RuntimeException", none[1])
    }

    @Test
    fun thePlainChannelIsNotImplementedAndToGenAllClassAnswersNull() {
        // The plain channel answers getXDPI as not implemented; the API calls are made through
        // dart.api instead.
        assertEquals(listOf(Dart.NOT_IMPLEMENTED), dart.call("com.garvirix.sensor", "getXDPI"))
        val orientation = listOf(0.1, 0.2, 0.3)
        val hrm = listOf(1L, 70, true, listOf(800L))
        val position = listOf(52.5, 13.4, null, 5.0, null, null, 1L)
        assertEquals(listOf(listOf(null)), dart.api("toGenAllClass", orientation, hrm, position))
    }

    @Test
    fun aFailingCallAnswersTheErrorList() {
        // A String where locationStart takes a Long fails in a cast. The reply carries the full
        // exception text first and the simple class name second.
        val reply = dart.api("locationStart", "soon", 0.0).single() as List<*>
        assertEquals(3, reply.size)
        assertTrue((reply[0] as String).startsWith("java.lang.ClassCastException"))
        assertEquals("ClassCastException", reply[1])
    }
}
