/*
 * Lets native code push values and errors to Dart over a named event channel, keeping only the
 * sink of the current listener.
 */
package com.garvirix.sensor

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class AppEventChannel(messenger: BinaryMessenger, name: String, onListen: () -> Unit = {}) {
    private val streamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            onListen.invoke()

            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }
    }
    private val channel: EventChannel = EventChannel(messenger, name).apply {
        setStreamHandler(streamHandler)
    }
    internal var eventSink: EventChannel.EventSink? = null

    // Calls made while no listener is attached, before onListen or after onCancel, find a null
    // sink and are dropped without error.
    fun success(any: Any) {
        eventSink?.success(any)
    }

    fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        eventSink?.error(errorCode, errorMessage, errorDetails)
    }
}
