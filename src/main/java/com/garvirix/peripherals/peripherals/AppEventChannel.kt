/*
 * Wraps a Flutter event channel so native code can push values and errors to Dart through
 * whichever sink the current listener supplied.
 */
package com.garvirix.peripherals.peripherals

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class AppEventChannel(messenger: BinaryMessenger, name: String, onListen: ()->Unit = {}) {
    private val streamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            // The callback runs before the new sink is stored, so anything it sends goes to the
            // previous sink or is dropped.
            onListen.invoke()

            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }
    }
    private val channel = EventChannel(messenger,name).also {
        it.setStreamHandler(streamHandler)
    }
    internal var eventSink: EventChannel.EventSink? = null

    fun success(any: Any) {
        eventSink?.success(any)
    }

    fun error(errorCode: String?,errorMessage: String?,errorDetails: Any?) {
        eventSink?.error(errorCode,errorMessage,errorDetails)
    }
}
