/*
 * Stand-in for the Flutter engine's BinaryMessenger. It carries no bytes and has no codec: channels
 * register their handlers here by name, and the host (the engine's and the Dart app's part) sends
 * method calls and subscribes to event streams by that name. A handler that throws gives the caller
 * an error answer instead of a crash.
 */
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Calls method on channel; with no handler on that channel the answer is not implemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: Exception) {
            Log.e("BinaryMessenger", "$channel.$method failed", e)
            result.error("error", e.toString(), null)
        }
    }

    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
