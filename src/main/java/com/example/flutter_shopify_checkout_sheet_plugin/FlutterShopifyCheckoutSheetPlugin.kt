/*
 * Bridges a Flutter app to the Shopify Checkout Sheet Kit on Android: calls on one method channel
 * configure, preload, present or invalidate checkout, and outcomes flow back as maps on a separate
 * event stream. onMethodCall reads the arguments, may force a light color scheme, then hands off
 * to launchCheckout or preloadCheckout, which both need the current activity to be a
 * ComponentActivity. Every outcome is posted on the UI thread as a map with "event" and "details"
 * keys, and is dropped when no Dart listener is subscribed. The activity lifecycle callbacks keep
 * the activity and a permission launcher current, and two pending fields carry a WebView
 * geolocation request across the asynchronous permission dialog.
 */
package com.example.flutter_shopify_checkout_sheet_plugin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.GeolocationPermissions

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.shopify.checkoutsheetkit.ColorScheme
import com.shopify.checkoutsheetkit.CheckoutException
import com.shopify.checkoutsheetkit.DefaultCheckoutEventProcessor
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.PixelEvent
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEvent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FlutterShopifyCheckoutSheetPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Non-null only while a Dart listener is subscribed; every send uses a safe call, so events
     * produced while it is null are silently lost.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Set by attachedToActivity and cleared on detach. Callbacks read this field when they fire,
     * not when checkout starts, so events after a detach go nowhere.
     */
    private var activity: Activity? = null
    /**
     * Assigned on each activity attach. It is only used from the geolocation prompt, which can
     * only run inside a checkout started while an activity was attached.
     */
    private lateinit var geolocationLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Pending WebView callback and its origin, held while the permission dialog is open; the
     * launcher's result handler answers the callback and then clears both fields.
     */
    private var geolocationPermissionCallback: GeolocationPermissions.Callback? = null
    private var geolocationOrigin: String? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_shopify_checkout_sheet_plugin")
        channel.setMethodCallHandler(this)
        
        // The channel names here and above must match the names the Dart side uses, or calls and
        // events never connect.
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "shopify_checkout_sheet_events")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Only the latest listener is kept; a new subscription replaces the previous sink.
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "preloadCheckout" -> {
                // A missing argument becomes an empty string, which preloadCheckout turns into a
                // FAILED event instead of throwing.
                val checkoutUrl = call.argument<String>("checkoutUrl") ?: ""
                val disableDarkMode = call.argument<Boolean>("disableDarkMode") ?: false

                // The kit's configuration is global and only changed when the flag is true.
                // Nothing in this file sets another scheme, so once a call forces Light, later
                // calls with false keep it.
                if (disableDarkMode) {
                    ShopifyCheckoutSheetKit.configure {
                        it.colorScheme = ColorScheme.Light()
                    }
                }
                preloadCheckout(checkoutUrl, result)
                // Note: preloadCheckout answers the result itself
            }

            "launchCheckout" -> {
                val checkoutUrl = call.argument<String>("checkoutUrl") ?: ""
                val disableDarkMode = call.argument<Boolean>("disableDarkMode") ?: false
                
                if (disableDarkMode) {
                    ShopifyCheckoutSheetKit.configure {
                        it.colorScheme = ColorScheme.Light()
                    }
                }
                launchCheckout(checkoutUrl, result)
                // Note: launchCheckout answers the result itself
            }

            "clearPreloadCache" -> {
                // Invalidate discards whatever checkout the kit has preloaded, so the next present
                // loads from scratch.
                ShopifyCheckoutSheetKit.invalidate()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun launchCheckout(checkoutUrl: String, result: Result) {
        val currentActivity = activity
        // The smart cast lets currentActivity be passed where the kit needs a ComponentActivity,
        // and the permission helper below checks permissions against this same captured instance.
        if (currentActivity is ComponentActivity) {
                    if (checkoutUrl.isNotEmpty()) {
                        // The anonymous processor below receives the sheet's lifecycle, pixel and
                        // geolocation callbacks for this one presentation.
                        ShopifyCheckoutSheetKit.present(
                            checkoutUrl,
                            currentActivity,
                            object : DefaultCheckoutEventProcessor(currentActivity) {
                                override fun onCheckoutCanceled() {
                                    // Posting to the UI thread keeps every sink call on the main
                                    // thread, as Flutter event channels expect.
                                    activity?.runOnUiThread {
                                        // Send cancel event to Flutter
                                        eventSink?.success(mapOf(
                                            "event" to "CANCELLED",
                                            "details" to "Checkout sheet closed by user"
                                        ))
                                    }
                                }

                                override fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent) {
                                    // encodeToString on orderDetails may throw if the value cannot
                                    // be serialized; the catch then sends a minimal JSON string
                                    // with only the id, for example id 123 becomes {"id": "123"}.
                                    try {
                                        // Try to serialize the full event from SDK first
                                        val detailsJson = Json.encodeToString(checkoutCompletedEvent.orderDetails)
                                        activity?.runOnUiThread {
                                            // Send immediate event to Flutter
                                            eventSink?.success(mapOf(
                                                "event" to "COMPLETED",
                                                "details" to detailsJson
                                            ))
                                        }
                                    } catch (e: Exception) {
                                        // If that fails, just send the order id
                                        activity?.runOnUiThread {
                                            eventSink?.success(mapOf(
                                                "event" to "COMPLETED",
                                                "details" to "{\"id\": \"${checkoutCompletedEvent.orderDetails.id}\"}"
                                            ))
                                        }
                                    }
                                }

                                // Failures send a nested map so Dart can read the SDK's error code
                                // and description separately.
                                override fun onCheckoutFailed(error: CheckoutException) {
                                    activity?.runOnUiThread {
                                        // Send error event to Flutter
                                        eventSink?.success(mapOf(
                                            "event" to "FAILED", "details" to mapOf(
                                                "code" to error.errorCode,
                                                "message" to error.errorDescription
                                            )
                                        ))
                                    }
                                }
                                
                                // Standard events send only the checkout part of their data as
                                // JSON text; custom events pass customData through unchanged.
                                // Other PixelEvent types match no branch and are ignored.
                                override fun onWebPixelEvent(event: PixelEvent) {
                                    // Handle pixel events - try to send detailed info from SDK
                                    when (event) {
                                        is StandardPixelEvent -> {
                                            try {
                                                // Try to serialize the full event data from SDK
                                                val dataJson = Json.encodeToString(event.data?.checkout)
                                                activity?.runOnUiThread {
                                                    eventSink?.success(mapOf(
                                                        "event" to "EVENT",
                                                        "details" to mapOf(
                                                            "name" to event.name,
                                                            "data" to dataJson
                                                        )
                                                    ))
                                                }
                                            } catch (e: Exception) {
                                                // Fallback to basic info if serialization fails
                                                activity?.runOnUiThread {
                                                    // The fallback sends the data object's toString
                                                    // form, so Dart must accept either JSON or plain
                                                    // text in "data".
                                                    eventSink?.success(mapOf(
                                                        "event" to "EVENT",
                                                        "details" to mapOf(
                                                            "name" to event.name,
                                                            "data" to event.data.toString()
                                                        )
                                                    ))
                                                }
                                            }
                                        }
                                        is CustomPixelEvent -> {
                                            activity?.runOnUiThread {
                                                eventSink?.success(mapOf(
                                                    "event" to "EVENT",
                                                    "details" to mapOf(
                                                        "name" to event.name,
                                                        "data" to event.customData
                                                    )
                                                ))
                                            }
                                        }
                                    }
                                }

                                // The checkout WebView asks whether the given origin may use the
                                // device location; the decision is forwarded to the helper below.
                                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                                    showGeoLocationPermissionPrompt(origin, callback)
                                }

                                private fun showGeoLocationPermissionPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                                    // Both fine and coarse permission must already be held to
                                    // answer at once; the answer allows the origin and asks the
                                    // WebView to retain the choice.
                                    if (permissionAlreadyGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                                        permissionAlreadyGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                                    ) {
                                        callback.invoke(origin, true, true)
                                    } else {
                                        // Stored because the launcher delivers its result
                                        // asynchronously. A second prompt before the first result
                                        // arrives overwrites these, so the first callback is never
                                        // answered.
                                        geolocationPermissionCallback = callback
                                        geolocationOrigin = origin

                                        geolocationLauncher.launch(arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                        ))
                                    }
                                }

                                // Checks against the activity captured when checkout started, not
                                // the current field, so it works even if the field is cleared
                                // meanwhile.
                                private fun permissionAlreadyGranted(permission: String): Boolean {
                                    return ContextCompat.checkSelfPermission(
                                        currentActivity,
                                        permission
                                    ) == PackageManager.PERMISSION_GRANTED
                                }
                            }
                        )
                        // Note: present method doesn't return a result; the call is answered at the end of this method
                    } else {
                    // An empty URL is reported as a FAILED event on the stream, not as an error on
                    // the method call.
                    activity?.runOnUiThread {
                        eventSink?.success(mapOf(
                            "event" to "FAILED",
                            "details" to mapOf("message" to "Invalid checkout URL: $checkoutUrl")
                        ))
                    }
                }

        } else {
                    // If activity is null, no event can be posted and the call is answered with an
                    // error; a non-null activity of the wrong type produces this FAILED event with
                    // its class name.
                    if (currentActivity == null) return result.error("NO_ACTIVITY", "No activity is attached", null)
                    currentActivity.runOnUiThread {
                eventSink?.success(mapOf(
                    "event" to "FAILED",
                    "details" to mapOf(
                        "message" to "Context is not a ComponentActivity: ${currentActivity.javaClass.name}"
                    )
                ))
            }
        }
        result.success(null)
    }

    private fun preloadCheckout(checkoutUrl: String, result: Result) {
        val currentActivity = activity
        if (currentActivity is ComponentActivity) {
            if (checkoutUrl.isNotEmpty()) {
                // Preload starts loading the checkout in the background; success or failure of
                // that load is not reported on the event stream by this code.
                ShopifyCheckoutSheetKit.preload(
                    checkoutUrl,
                    currentActivity
                )
                // Note: preload method doesn't return a result; the call is answered at the end of this method
            } else {
                // Same empty-URL reporting as in launchCheckout, so Dart sees identical FAILED
                // maps from both paths.
                activity?.runOnUiThread {
                    eventSink?.success(mapOf(
                        "event" to "FAILED",
                        "details" to mapOf("message" to "Invalid checkout URL: $checkoutUrl")
                    ))
                }
            }
        } else {
            if (currentActivity == null) return result.error("NO_ACTIVITY", "No activity is attached", null)
            currentActivity.runOnUiThread {
                eventSink?.success(mapOf(
                    "event" to "FAILED",
                    "details" to mapOf(
                        "message" to "Context is not a ComponentActivity: ${currentActivity.javaClass.name}"
                    )
                ))
            }
        }
        result.success(null)
    }

    /**
     * Removing both handlers stops Dart calls and subscriptions from reaching this instance after
     * the engine detaches.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // First attach and reattach after a configuration change share one path, so the activity
        // and launcher always belong to the newest activity.
        attachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        detachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        detachedFromActivity()
    }

    private fun attachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        // Only a ComponentActivity can register the launcher; any other activity is kept, so that
        // checkout calls report it as a FAILED event. A new launcher is registered on each attach,
        // replacing the one tied to the previous activity.
        geolocationLauncher = (binding.activity as? ComponentActivity ?: return).registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val isGranted = result.values.any { it }
            geolocationPermissionCallback?.invoke(geolocationOrigin, isGranted, false)
            // Clearing both fields ensures the stored WebView callback is answered once and the
            // next prompt starts from an empty state.
            geolocationPermissionCallback = null
            geolocationOrigin = null
        }
    }

    private fun detachedFromActivity() {
        // Only the activity is cleared; the launcher stays assigned until the next attach replaces
        // it.
        this.activity = null
    }
}
