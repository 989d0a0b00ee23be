/*
 * Flutter plug-in for AWS Pinpoint analytics on Android. On attach it configures Amplify with the
 * Cognito auth and Pinpoint analytics plug-ins (once per process), creates FlutterPinpointAnalytics
 * with the shared PinpointManager and answers its method channel: each method of
 * FlutterPinpointAnalytics is called under its own name with its arguments read by parameter name.
 * The companion object makes that PinpointManager once, from res/raw/awsconfiguration.json, for
 * this plug-in and for PushListenerService.
 */
package com.privavex.aws_pinpoint

import android.app.Application
import android.content.Context
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.amplifyframework.AmplifyException
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Each call on the flutter_aws_pinpoint channel maps to one FlutterPinpointAnalytics method; the
 * plug-in itself keeps only the channel.
 */
class FlutterAwsPinpointPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Created with the plug-in but given its manager only in onAttachedToEngine, so it must not be
     * used before attach.
     */
    private val analytics = FlutterPinpointAnalytics()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        try {
            Amplify.addPlugin(AWSCognitoAuthPlugin())
            // The application context is cast to Application for the Pinpoint analytics plug-in.
            Amplify.addPlugin(AWSPinpointAnalyticsPlugin(context as Application))
            Amplify.configure(context)
        } catch (e: AmplifyException) {
            // Amplify can be configured once per process; a later attach keeps that configuration.
            Log.w(TAG, "Amplify not configured again: ${e.message}")
        }
        // This is the same manager that PushListenerService reaches through the companion, so each
        // sees the endpoint changes the other makes.
        analytics.manager = getPinpointManager(context)

        // The Dart side and the tests call this channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_aws_pinpoint")
        channel.setMethodCallHandler(this)
    }

    /**
     * Arguments are read by name: a required one (marked !!) that is missing throws before any
     * answer is sent, optional ones arrive as null, and a missing lastItemRemoved becomes false.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "logSession" -> analytics.logSession()
            "logSessionPaused" -> analytics.logSessionPaused()
            "logSessionResumed" -> analytics.logSessionResumed()
            "setCurrentScreen" -> analytics.setCurrentScreen(call.argument("routeName")!!)
            "logAddPaymentInfo" -> analytics.logAddPaymentInfo()
            "logAddToBasket" -> analytics.logAddToBasket(call.argument("itemId"), call.argument("itemName"),
                call.argument("itemCategory"), call.argument("currency"), call.argument("price"))
            "logEcommercePurchase" -> analytics.logEcommercePurchase(call.argument("currency"), call.argument("price"),
                call.argument("itemId"), call.argument("quantity"), call.argument("transactionId"))
            "logAddToWishlist" -> analytics.logAddToWishlist(call.argument("itemId"), call.argument("itemName"),
                call.argument("itemCategory"), call.argument("price"), call.argument("currency"))
            "logBeginCheckout" -> analytics.logBeginCheckout()
            "logPresentOffer" -> analytics.logPresentOffer(call.argument("itemId"), call.argument("itemName"),
                call.argument("itemCategory"), call.argument("price"), call.argument("currency"))
            "logRemoveFromBasket" -> analytics.logRemoveFromBasket(call.argument("itemId"), call.argument("itemName"),
                call.argument("itemCategory"), call.argument("quantity"), call.argument("price"),
                call.argument("currency"), call.argument("lastItemRemoved") ?: false)
            "logViewItem" -> analytics.logViewItem(call.argument("itemId"), call.argument("itemName"),
                call.argument("itemCategory"), call.argument("price"), call.argument("currency"), call.argument("searchTerm"))
            "logViewListing" -> analytics.logViewListing(call.argument("filters"), call.argument("category"),
                call.argument("searchTerm"), call.argument("orderBy"))
            "logSearch" -> analytics.logSearch(call.argument("searchTerm")!!)
            "logSelectContent" -> analytics.logSelectContent(call.argument("contentType"), call.argument("contentName"))
            "logShare" -> analytics.logShare(call.argument("contentType"), call.argument("itemId"))
            "logSignUp" -> withProfile(call, analytics::logSignUp)
            "logSignIn" -> withProfile(call, analytics::logSignIn)
            "setUserData" -> withProfile(call, analytics::setUserData)
            "logSignUpId" -> analytics.logSignUpId(call.argument("userId")!!)
            "logSignInId" -> analytics.logSignInId(call.argument("userId")!!)
            "setUserAttributes" -> analytics.setUserAttributes(call.argument("userId")!!,
                Gson().fromJson(call.argument<String>("attributes"), object : TypeToken<List<LinkedTreeMap<String, Any>>>() {}.type))
            else -> return result.notImplemented()
        }
        // Each handled method answers null once its analytics call returns; unknown methods
        // already returned through notImplemented, so no call is answered twice.
        result.success(null)
    }

    /** Calls a profile method (logSignUp, logSignIn, setUserData) with the user's arguments. */
    private fun withProfile(call: MethodCall, method: (String, String, String, String, String, Double?, Double?) -> Unit) =
        method(call.argument("userId")!!, call.argument("email")!!, call.argument("firstName")!!,
            call.argument("lastName")!!, call.argument("phoneNumber")!!, call.argument("lat"), call.argument("lng"))

    /**
     * Only the handler is removed; the cached manager and Amplify's configuration stay for the
     * rest of the process.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val TAG = "FlutterAwsPinpoint"
        /**
         * Kept once per process; Host.newProcess sets it back to null by reflection to act as a
         * new process.
         */
        private var pinpointManager: PinpointManager? = null

        /** Makes the PinpointManager on the first call, from the app's AWS configuration. */
        @JvmStatic
        @Synchronized
        fun getPinpointManager(context: Context): PinpointManager {
            // Later calls return the first manager, whatever context they pass.
            pinpointManager?.let { return it }
            // Reads the app's AWS configuration; the Cognito credentials provider is built from it
            // before the manager is.
            val awsConfiguration = AWSConfiguration(context)
            val credentialsProvider = CognitoCachingCredentialsProvider(context, awsConfiguration)
            return PinpointManager(PinpointConfiguration(context, credentialsProvider, awsConfiguration))
                .also { pinpointManager = it }
        }

        /**
         * Ignores its context and is true only once getPinpointManager has made a manager; for
         * example, it is false for a push token that arrives before the plug-in attaches.
         */
        @JvmStatic
        fun isPinPointInitialized(context: Context): Boolean = pinpointManager != null
    }
}
