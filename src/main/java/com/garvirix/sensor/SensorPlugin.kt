/*
 * Bridges Android orientation, location, screen density and a Bluetooth wear device to Flutter.
 * When attached to an engine, it opens five named event channels, builds the Location and
 * ChileafWear helpers and hands each of them the plugin itself. It then reads the screen DPI and
 * only after that registers itself as the Messages.SensorApi host, so Dart calls arrive once that
 * state exists. Each SensorApi method forwards to the matching helper through a nullable field,
 * and answers an error or a default when that helper failed to start. The activity callbacks keep
 * the current Activity for the Bluetooth enable request and route its result back to ChileafWear.
 */
package com.garvirix.sensor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SensorPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, Messages.SensorApi,
    PluginRegistry.ActivityResultListener {

    private val scope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Default
    }
    /**
     * Each event channel name must equal the name the Dart side listens on, because Flutter pairs
     * the two ends of a channel by name over the same messenger.
     */
    companion object {

        /**
         * Log tag for the warnings raised when a helper fails to initialise.
         */
        private const val TAG = "SensorPlugin"
        //// 方向
        private const val EVENT_CHANNEL_ORIENTATION = "com.garvirix.sensor.event/orientation"

        //// 地理信息
        private const val EVENT_CHANNEL_LOCATION = "com.garvirix.sensor.event/location"

        //// 心率
        private const val EVENT_CHANNEL_HRM = "com.garvirix.sensor.event/HRM"

        //// 设备扫描结果
        private const val EVENT_CHANNEL_SPORT_WEAR_SCAN_RESULT = "com.garvirix.sensor.event/SportWearScanResult"

        //// 是否设备已链接
        private const val EVENT_CHANNEL_SPORT_WEAR_CONNECTED = "com.garvirix.sensor.event/SportWearConnected"


    }

    /**
     * Assigned in onAttachedToEngine and read again in onDetachedFromEngine, so attach must run
     * before detach or the lateinit read throws.
     */
    private lateinit var channel: MethodChannel

    ///// 方向
    lateinit var channelOrientation: AppEventChannel
    /**
     * Stays null until the orientation channel's callback runs and init succeeds, so close() in
     * onDetachedFromEngine is skipped when it never did.
     */
    private var orientation: Orientation? = null

    ///// 地理信息 Location
    lateinit var channelLocation: AppEventChannel
    private var location: Location? = null

    /////// 心率
    lateinit var channelHRM: AppEventChannel

    ////  当前界面   用于请求打开蓝牙
    private var activity: Activity? = null

    ////  应用上下文
    private var context: Context? = null

    ////  处理蓝牙设备 耐力检测仪
    private var chileafWear: ChileafWear? = null

    //// 设备扫描结果
    lateinit var channelSportWearScanResult: AppEventChannel

    //// 是否设备已链接
    lateinit var channelSportWearConnected: AppEventChannel

    /**
     * Both DPI values hold 1.0 only until onAttachedToEngine copies the display metrics, which
     * happens before the API is registered.
     */
    private var xDpi = 1.0
    private var yDpi = 1.0
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // 地理信息
        channelLocation = AppEventChannel(
            flutterPluginBinding.binaryMessenger,
            EVENT_CHANNEL_LOCATION
        )

        // 方向
        channelOrientation = AppEventChannel(
            flutterPluginBinding.binaryMessenger,
            EVENT_CHANNEL_ORIENTATION
        ) {
            // A failing init is logged and leaves the previous orientation value in place instead
            // of crashing the channel callback.
            try {
                val newOrientation = Orientation(this)
                newOrientation.init(flutterPluginBinding.applicationContext)
                orientation = newOrientation
            } catch (e: Exception) {
                Log.w(TAG, "onAttachedToEngine: ", e)
            }
        }

        // 心率
        channelHRM = AppEventChannel(
            flutterPluginBinding.binaryMessenger,
            EVENT_CHANNEL_HRM
        )

        /// 设备扫描报告
        channelSportWearScanResult = AppEventChannel(
            flutterPluginBinding.binaryMessenger,
            EVENT_CHANNEL_SPORT_WEAR_SCAN_RESULT
        )

        //// 设备扫描连接报告
        channelSportWearConnected = AppEventChannel(
            flutterPluginBinding.binaryMessenger,
            EVENT_CHANNEL_SPORT_WEAR_CONNECTED
        )

        context = flutterPluginBinding.applicationContext

        // If init throws, location stays null, so the location calls below do nothing,
        // isLocationServiceOpen returns false and getCurrentPosition answers an error.
        try {
            val newLocation = Location(this)
            newLocation.init(flutterPluginBinding.applicationContext)
            location = newLocation
        } catch (e: Exception) {
            Log.w(TAG, "onAttachedToEngine: ", e)
        }

        // If init throws, chileafWear stays null and every sport-wear call below becomes a no-op;
        // askEnableBluetooth and sportWearConnect answer an error.
        try {
            val wear = ChileafWear(this)
            wear.init(flutterPluginBinding.applicationContext)
            chileafWear = wear
        } catch (e: Exception) {
            Log.w(TAG, "onAttachedToEngine: ", e)
        }


        // The DPI is read here, ahead of the SensorApi setup below, so getXDPI and getYDPI never
        // report the 1.0 defaults to Dart.
        val dm = flutterPluginBinding.applicationContext.resources.displayMetrics

        xDpi = dm.xdpi.toDouble()
        yDpi = dm.ydpi.toDouble()

        // Registering the host API last means every forwarded call finds location and chileafWear
        // already resolved, either to a working helper or to null.
        Messages.SensorApi.setup(flutterPluginBinding.binaryMessenger, this)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.garvirix.sensor")
        channel.setMethodCallHandler(this)
    }

    /**
     * Every call on this plain method channel answers notImplemented, because all supported calls
     * go through Messages.SensorApi instead.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The host API is unregistered first, so no Dart call can reach a helper while it is being
        // stopped or closed below.
        Messages.SensorApi.setup(binding.binaryMessenger, null)
        orientation?.close()
        location?.locationStop()
        chileafWear?.close(binding.applicationContext)

        channel.setMethodCallHandler(null)
        context = null
    }

    override fun toGenAllClass(
        orientation: Messages.Orientation,
        hrm: Messages.HeartRateMeasurement,
        position: Messages.Position
    ) {
        //  do nothing
    }


    /**
     * Dart hands over a Double, which is narrowed to the Float that the helper takes, so for
     * example 10.5 becomes 10.5f.
     */
    override fun locationStart(minTimeMs: Long, minDistanceM: Double) {
        location?.locationStart(minTimeMs, minDistanceM.toFloat())
    }

    override fun locationStop() {
        location?.locationStop()
    }

    override fun isLocationServiceOpen(): Boolean {
        // Without a working location helper this reports the service as off rather than throwing.
        return location?.isLocationEnabled() ?: false
    }

    override fun getXDPI(): Double {
        return xDpi
    }

    override fun getYDPI(): Double {
        return yDpi
    }

    override fun getCurrentPosition(force: Boolean, result: Messages.Result<Messages.Position>) {
        // If location is null, the elvis branch completes the Dart future with an error, so the
        // caller is never left waiting.
        location?.getCurrentPosition(force, result) ?: result.error(RuntimeException("无GPS"))
    }

    // 设备开始扫描 检测仪
    override fun sportWearScanStart() {
        chileafWear?.scanStart()
    }

    // 设备停止扫描 检测仪
    override fun sportWearScanStop() {
        chileafWear?.scanStop()
    }

    // 设备打开设置页面 打开蓝牙 检测仪
    override fun askEnableBluetooth(result: Messages.Result<Boolean>) {
        // The Bluetooth request is only forwarded while an activity is attached, because it is
        // passed to askEnableBluetooth; otherwise, or without a wear manager, it answers an error.
        activity?.let { chileafWear?.askEnableBluetooth(result, activity = it) }
            ?: result.error(RuntimeException("无界面或蓝牙"))
    }

    // 连接设备 检测仪
    override fun sportWearConnect(wear: Messages.SportWear, result: Messages.Result<Void>) {
        chileafWear?.sportWearConnect(wear, result) ?: result.error(RuntimeException("不支持蓝牙"))
    }

    // 设备 断开链接 检测仪
    override fun sportWearDisconnect(wear: Messages.SportWear, result: Messages.Result<Void>) {
        // Success is answered whether or not a wear manager exists, so disconnecting is never
        // reported as a failure.
        chileafWear?.disconnect(wear)
        result.success(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity: ")
        this.activity = binding.activity
        // Registering the listener here is what lets onActivityResult receive the reply to the
        // Bluetooth enable request.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Until reattachment, askEnableBluetooth finds no activity and answers an error.
        this.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // This request code is handled as the reply to the enable-Bluetooth request; returning true
        // reports it as handled.
        if (requestCode == ChileafWear.RequestCodeEnableBluetooth) {
            chileafWear?.onResultEnableBluetooth(resultCode)
            return true
        }
        return false
    }
}
