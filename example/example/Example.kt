/*
 * Runs the three plugins under Robolectric as a Flutter engine would, then prints what each
 * channel answers. One messenger is shared by everything. Every plugin is bound to it, and every
 * call goes out on it, so a call reaches whichever plugin set a handler for that channel name.
 * Method-channel calls print a success, an error or not-implemented; SensorApi calls print the raw
 * reply list.
 */
package example

import android.app.Activity
import com.garvirix.orienteering.common_pub.CommonPubPlugin
import com.garvirix.peripherals.peripherals.PeripheralsPlugin
import com.garvirix.sensor.SensorPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does the Flutter engine's part under Robolectric, then plays Dart for a few calls and
 * prints each answer. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Shared by the plugins and the calls below; a channel made on it here reaches the plugin that
     * registered the same name.
     */
    private val messenger = BinaryMessenger()

    @Test
    fun main() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activityBinding = ActivityPluginBinding(activity)
        // As a Flutter app's plugin registrant attaches them: the engine first, then the activity.
        for (plugin in listOf(CommonPubPlugin(), PeripheralsPlugin(), SensorPlugin())) {
            // Each binding carries the application context and the shared messenger, so the
            // handlers the plugin sets here answer the calls below.
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
            (plugin as? ActivityAware)?.onAttachedToActivity(activityBinding)
        }

        call("com.bsw.orienterring.common_pub", "getPlatformVersion")
        call("com.garvirix.peripherals", "getPlatformVersion")
        call("com.garvirix.peripherals", "needPermissions")
        // Each SensorApi method has a channel of its own rather than a method name on one channel.
        // The message is null, which suits these three because their handlers never read
        // arguments.
        for (method in listOf("getXDPI", "getYDPI", "isLocationServiceOpen")) {
            BasicMessageChannel(messenger, "dev.flutter.pigeon.SensorApi.$method", StandardMessageCodec.INSTANCE)
                .send(null) { println("SensorApi.$method -> $it") }
        }
    }

    private fun call(channel: String, method: String) {
        // There are no arguments. The three callbacks cover every way a method channel answers, so
        // each call prints one line once its answer arrives.
        MethodChannel(messenger, channel).invokeMethod(method, null, object : MethodChannel.Result {
            override fun success(result: Any?) = println("$channel $method -> $result")
            override fun error(code: String?, message: String?, details: Any?) = println("$channel $method -> error $code $message")
            override fun notImplemented() = println("$channel $method -> not implemented")
        })
    }
}
