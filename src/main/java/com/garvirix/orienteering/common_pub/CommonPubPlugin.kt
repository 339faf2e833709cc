package com.garvirix.orienteering.common_pub

import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CommonPubPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
  // The MethodChannel that will handle the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private var context: Context? = null
  private var appUpdate: AppUpdate? = null
  private var updateAppChannel : EventChannel? = null

  private val updateAppHandler : EventChannel.StreamHandler = object:EventChannel.StreamHandler {
    override fun onListen(arguments:Any, events: EventChannel.EventSink) {
      // Arguments must be a map holding string values for "url" and "version"; a missing key fails
      // the cast and throws.
      val map = arguments as Map<String,String>
      val url = map["url"] as String
      val version =  map["version"] as String

      // Only one download runs at a time; a new listen replaces the previous one
      appUpdate?.cancel()

      appUpdate = AppUpdate()
      // Needs an attached engine: context is null before attach and after detach, so the !! throws
      // there.
      appUpdate?.update(context!!,url,version,events)
    }

    // Stops the running download but keeps the instance; the next listen cancels it again before
    // replacing it.
    override fun onCancel(arguments:Any) {
      appUpdate?.cancel()
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.bsw.orienterring.common_pub")
    channel.setMethodCallHandler(this)

    updateAppChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.bsw.orienterring.common_pub.updateApp")
    updateAppChannel?.setStreamHandler(updateAppHandler)

    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Replies "Android " followed by the OS release string.
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // A running download stops, and the update channel takes no new listen.
    updateAppChannel?.setStreamHandler(null)
    appUpdate?.cancel()
    context = null
  }
}
