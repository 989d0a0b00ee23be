/*
 * Stand-in for the Flutter engine's FlutterPlugin: only the members that the plug-ins call. The
 * engine (or the example that does its part) attaches a plug-in with a binding that carries the
 * application context and the binary messenger.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
