/*
 * Wraps LocationManager in two modes: a one-shot position answered through a Messages.Result, and
 * a continuous GPS stream sent on the plugin's location channel. init must succeed first, because
 * getCurrentPosition dereferences the manager unconditionally; the other methods do nothing
 * without it. The one-shot path first uses any provider's cached fix unless forced, and otherwise
 * makes a single live request on the best fine-accuracy provider. The stream uses one shared
 * listener, so starting it again replaces the earlier registration.
 */
package com.garvirix.sensor

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.util.Log

class Location(private val plugin: SensorPlugin) {
    companion object {
        private const val TAG = "Location"
    }

    private var locationManager: LocationManager? = null

    @Throws(Exception::class)
    fun init(context: Context) {
        // The nullable cast turns a missing service into the exception below rather than a cast
        // failure.
        val lm: LocationManager? =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (lm == null) {
            throw Exception("无GPS")
        } else {
            locationManager = lm
        }
    }

    fun isLocationEnabled(): Boolean {
        return if (locationManager != null) {
            // On API 28 and later, the device-wide location switch is read; earlier releases check
            // only the GPS provider, so a network-only setup reads as disabled there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager!!.isLocationEnabled
            } else {
                locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        } else {
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun getCurrentPosition(force: Boolean, result: Messages.Result<Messages.Position>) {
        locationManager!!.let {
            // Lists only enabled providers.
            val providers = it.getProviders(true)
            Log.i(TAG, "位置Providers: $providers")
            if (!force) {
                //读取缓存
                for (provider in providers) {
                    // The first provider in list order that has any cached fix wins, whatever the
                    // fix's age or accuracy.
                    val location = it.getLastKnownLocation(provider)
                    if (location != null) {
                        result.success(
                            Messages.Position.Builder()
                                .setLatitude(location.latitude)
                                .setLongitude(location.longitude)
                                .setAltitude(location.altitude)
                                .setAccuracy(location.accuracy.toDouble()).build()
                        )
                        // Returning here skips the live request below.
                        return
                    }
                }
            }
            //请求一次定位
            val criteria = Criteria()
            criteria.accuracy = Criteria.ACCURACY_FINE
            // Not requiring altitude or speed lets more providers match, although the altitude is
            // still copied into the result.
            criteria.isAltitudeRequired = false
            criteria.isSpeedRequired = false
            //返回最优的位置信息提供者，如果没有，则返回null
            val bestProvider = it.getBestProvider(criteria, true)
            // With no enabled provider matching the criteria, result is answered with an error.
            if (bestProvider != null) {
                Log.i(TAG, "Provider: $bestProvider")
                // A minimum time of 0 and a distance of 0 ask for updates as fast as possible. The
                // listener unregisters itself on the first fix, so result is answered once, and
                // there is no timeout.
                it.requestLocationUpdates(bestProvider, 0L, 0f, object : LocationListener {
                    override fun onLocationChanged(location: android.location.Location) {
                        // 停止定位
                        it.removeUpdates(this)
                        result.success(
                            Messages.Position.Builder()
                                .setLatitude(location.latitude)
                                .setLongitude(location.longitude)
                                .setAltitude(location.altitude)
                                .setAccuracy(location.accuracy.toDouble()).build()
                        )
                    }
                })
            } else {
                result.error(RuntimeException("无可用定位"))
            }
        }
    }

    private val locationListener = LocationListener { location ->
        val pos = Messages.Position()
        // Altitude and bearing become null when the fix lacks them; accuracy and speed are copied
        // as they are.
        pos.altitude = if (location.hasAltitude()) location.altitude else null
        pos.latitude = location.latitude
        pos.longitude = location.longitude
        pos.bearing = if (location.hasBearing()) location.bearing.toDouble() else null
        pos.accuracy = location.accuracy.toDouble()
        pos.speed = location.speed.toDouble()
        // The fix time in milliseconds, taken from the Location itself and not from the phone's
        // clock when it arrives.
        pos.timeMs = location.time
        Log.d(TAG, "la: ${pos.latitude} lo: ${pos.longitude}")
        plugin.channelLocation.success(pos.toList())
    }

    /**
     * 开始持续接收GPS定位更新
     */
    fun locationStart(minTimeMs: Long, minDistanceM: Float) {
        // Clears any earlier registration of the shared listener before registering it again with
        // the new intervals.
        locationStop()
        Log.i(TAG, "locationStart: minTimeMs: $minTimeMs")
        // Always uses the GPS provider, unlike the one-shot path, which asks for the best
        // provider.
        locationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            minTimeMs,
            minDistanceM,
            locationListener
        )
    }

    /**
     * 取消定位更新接收
     */
    fun locationStop() {
        Log.i(TAG, "locationStop")
        locationManager?.removeUpdates(locationListener)
    }
}
