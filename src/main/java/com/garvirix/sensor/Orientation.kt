/*
 * Turns accelerometer and magnetometer readings into device orientation angles and streams them on
 * the plugin's orientation channel. init registers this object as the listener for both sensors at
 * the fastest rate. Each event overwrites the latest reading of its own sensor, and then the
 * rotation matrix and angles are recomputed from both latest readings. close unregisters the
 * listener and drops the manager.
 */
package com.garvirix.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import java.io.Closeable

class Orientation(private val plugin: SensorPlugin) : Closeable, SensorEventListener {
    companion object {
        private const val TAG = "Orientation"
    }

    private var sensorManager: SensorManager? = null
    /**
     * Latest x, y and z of each sensor; all zeros until that sensor delivers its first event.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    @Throws(Exception::class)
    fun init(context: Context) {
        val sm: SensorManager? =
            context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        if (sm == null) {
            throw Exception("无传感器")
        } else {
            sensorManager = sm
            val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            // A missing sensor is skipped without an error, so its reading array keeps its zeros.
            if (accelerometer != null) {
                Log.i(TAG, "加速度计 OK")
                sensorManager?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
            }
            val magneticField = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (magneticField != null) {
                Log.i(TAG, "磁力计 OK")
                sensorManager?.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_FASTEST)
            }
        }
    }

    /**
     * 销毁传感器对象，取消传感器事件接收
     */
    override fun close() {
        sensorManager?.unregisterListener(this)
        // After this, further close calls do nothing, and only init can register the listener
        // again.
        sensorManager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        when(event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Copies only the first three values of the event.
                event.values.copyInto(accelerometerReading, 0, 0, accelerometerReading.size)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                event.values.copyInto(magnetometerReading, 0, 0, magnetometerReading.size)
            }
            // Handle other sensors as needed.
            else -> return
        }
        // Runs only for the two sensor types above; any other type returns before reaching this
        // point.
        updateOrientationAngles()
        // getOrientation writes azimuth, pitch and roll in that order, in radians, so x is pitch,
        // y is roll and z is azimuth.
        val angle = Messages.Orientation.Builder()
            .setX(orientationAngles[1].toDouble()) // Switching pitch and roll
            .setY(orientationAngles[2].toDouble()) //so that values represent
            .setZ(orientationAngles[0].toDouble()) //what we experience
            .build()
        plugin.channelOrientation.success(angle.toList())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    private fun updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            accelerometerReading,
            magnetometerReading
        )
        // Reads rotationMatrix as a 3×3 matrix and fills orientationAngles in place, so every
        // event reuses the same arrays.
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
    }
}
