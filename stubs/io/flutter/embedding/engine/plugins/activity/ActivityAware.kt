/*
 * Stand-in for the Flutter engine's ActivityAware and ActivityPluginBinding: only the members that
 * the plug-ins call. The engine hands a plug-in the activity it runs in through these callbacks.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity)
