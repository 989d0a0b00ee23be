/*
 * The example: does the Flutter engine's part and the Dart app's part for both plug-ins, on
 * Robolectric's Android. Host attaches the plug-ins to a ComponentActivity as the engine does,
 * subscribes to the checkout event stream and prints each event; Example reads the input file
 * (one JSON object a line, see README.md) and acts on each line. It is not a test: the test
 * command leaves it out, and it asserts nothing.
 */
package example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.flutter_shopify_checkout_sheet_plugin.FlutterShopifyCheckoutSheetPlugin
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privavex.aws_pinpoint.FlutterAwsPinpointPlugin
import com.privavex.aws_pinpoint.PushListenerService
import com.shopify.checkoutsheetkit.CheckoutBridge
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val input = File(System.getProperty("example.input"))
        // The input file's folder is what the server serves, so push image URLs in the input can
        // name files beside it; the port is 8089 when example.port is unset.
        val server = Host.serve(input.absoluteFile.parentFile, Integer.getInteger("example.port", 8089))
        val host = Host()
        try {
            // Each line is trimmed first, so blank lines and indented # lines are skipped too;
            // every other line must be one JSON object, or parsing throws and ends the run.
            for (line in input.readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val command = JsonParser.parseString(line).asJsonObject
                // The first key that matches wins, in this order, so a line with both channel and
                // page is a channel call; a line with none of these keys is echoed and otherwise
                // ignored.
                when {
                    command.has("channel") -> {
                        // Gson reads JSON numbers in a plain Map as Double, so {"quantity": 1}
                        // reaches the plug-in as 1.0; a line without arguments passes null.
                        val arguments = command.get("arguments")?.let { Gson().fromJson(it, Map::class.java) }
                        println(host.call(command.get("channel").asString, command.get("method").asString, arguments))
                    }
                    // toString gives the JSON text of the value, so {"page": {"event":
                    // "completed"}} posts {"event":"completed"} to the bridge.
                    command.has("page") -> host.page(command.get("page").toString())
                    command.has("close") -> host.close()
                    command.has("geolocation") -> host.geolocation(command.get("geolocation").asString)
                    command.has("permissions") -> host.permissions(command.get("permissions").asBoolean)
                    command.has("push") -> {
                        val push = command.getAsJsonObject("push")
                        // The data values are meant to be JSON strings, since push puts each one
                        // into the Bundle with putString.
                        val data = Gson().fromJson<Map<String, String>>(push.get("data"), Map::class.java)
                        host.push(push.get("from").asString, data)
                    }
                    command.has("token") -> host.token(command.get("token").asString)
                }
                // Runs what the command posted to the main looper, such as sheet events and
                // dialogs, so their effects exist before the queue is printed.
                shadowOf(Looper.getMainLooper()).idle()
                host.printQueuedEvents()
            }
            // After the last line the whole Pinpoint queue is printed again, followed by the
            // endpoint.
            host.printPinpoint()
        } finally {
            // Runs even when a line throws, so the port is freed.
            server.stop(0)
        }
    }
}

/**
 * One simulated app process: a fresh Pinpoint manager, both plug-ins attached to one activity, and
 * lists that record what the app side receives; Example and each test build their own.
 */
class Host {
    /**
     * Carries every channel call and event stream between this class and the plug-ins.
     */
    val messenger = BinaryMessenger()
    val checkoutPlugin = FlutterShopifyCheckoutSheetPlugin()
    val pinpointPlugin = FlutterAwsPinpointPlugin()
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    val activity: ComponentActivity = controller.get()
    /**
     * Every value the checkout plug-in sends on its event stream, in arrival order.
     */
    val events = mutableListOf<Any?>()
    /**
     * One entry per geolocation callback, as origin, allow and retain.
     */
    val answers = mutableListOf<String>()
    val broadcasts = mutableListOf<String>()
    /**
     * Ids of notifications that push has already printed, so each is printed once.
     */
    private val printedNotifications = mutableSetOf<Int>()
    /**
     * How many Pinpoint queue entries have been printed; printQueuedEvents prints only those after
     * this count.
     */
    private var printedEvents = 0

    init {
        // Must come before the attach: the Pinpoint plug-in calls getPinpointManager there, which
        // would otherwise return the manager cached by an earlier Host, built for that Host's
        // context.
        newProcess()
        // The engine attaches plug-ins while the activity is being created.
        val binding = FlutterPlugin.FlutterPluginBinding(activity.application, messenger)
        checkoutPlugin.onAttachedToEngine(binding)
        pinpointPlugin.onAttachedToEngine(binding)
        // Only the checkout plug-in gets the activity; the Pinpoint plug-in works from the
        // application context alone.
        checkoutPlugin.onAttachedToActivity(ActivityPluginBinding(activity))
        controller.start().resume().visible()
        // The app's launcher activity, which a tapped notification opens.
        shadowOf(activity.packageManager).addIntentFilterForActivity(activity.componentName,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Subscribes as the Dart app would; one test cancels this listener to show that events are
        // then not recorded.
        messenger.listen(CHECKOUT_EVENTS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                println("event: $event")
                events.add(event)
            }
        })
        // Records the local push-notification broadcasts that the push service sends for the
        // pushes it handles.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add("from=${intent.getStringExtra("from")} data=${intent.getSerializableExtra("data")}")
                println("broadcast: ${broadcasts.last()}")
            }
        }, IntentFilter("push-notification"))
        // Counts what attaching already queued, so the first printQueuedEvents shows only events
        // that later commands cause.
        printedEvents = queuedEvents().size
    }

    /** The Dart side calls method on channel; gives the answer as text. */
    fun call(channel: String, method: String, arguments: Any?): String {
        // The answer is read straight after invokeMethod, so this text stays unless the result
        // arrives before that call returns.
        var answer = "(no answer)"
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "answer: $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error: $errorCode $errorMessage" }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }

    /** The checkout WebView shown in the latest sheet. */
    fun sheet(): WebView = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Posts message as the checkout page would, through the JavaScript interface registered under
     * CheckoutBridge.NAME on the latest sheet's WebView.
     */
    fun page(message: String) = (shadowOf(sheet()).getJavascriptInterface(CheckoutBridge.NAME) as CheckoutBridge).postMessage(message)

    /**
     * Cancels the latest dialog as a user closing the sheet would; the checkout plug-in then sends
     * CANCELLED.
     */
    fun close() = ShadowDialog.getLatestDialog().cancel()

    /**
     * Asks the sheet's WebChromeClient as WebView does when a page wants the location; the answer
     * can come later, after permissions answers a dialog.
     */
    fun geolocation(origin: String) {
        shadowOf(sheet()).webChromeClient.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissions.Callback { o, allow, retain ->
            println("geolocation answer: $o allow=$allow retain=$retain")
            answers.add("$o $allow $retain")
        })
    }

    /** The user answers the permission dialog that is open. */
    fun permissions(granted: Boolean) {
        // The permission request is the activity started for result, so one must be pending;
        // otherwise this throws.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granting in the shadow application too lets later permission checks pass, so a later
        // prompt is answered without a dialog.
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        // Every requested name gets the same result; for example, two names denied give [DENIED,
        // DENIED].
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /** Firebase delivers a message to a service created as Android creates it. */
    fun push(from: String, data: Map<String, String>) {
        // The sender sits under from, beside the data keys, in one Bundle.
        val bundle = Bundle().apply { putString("from", from); data.forEach { (k, v) -> putString(k, v) } }
        // A new service for each delivery, as Android creates it.
        pushService().onMessageReceived(RemoteMessage(bundle))
        // Runs the work the service posted to the main thread before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        // Set.add is false for an id already printed, so a notification posted again under the
        // same id is not printed again.
        for (posted in manager.activeNotifications.filter { printedNotifications.add(it.id) }) {
            val notification = posted.notification
            val extras = notification.extras
            println("notification ${posted.id}: title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                " largeIcon=${notification.getLargeIcon() != null} bigPicture=${extras.containsKey(Notification.EXTRA_PICTURE)} smallIcon=${describe(notification.smallIcon)}")
        }
    }

    /**
     * Each token also goes to a newly created service.
     */
    fun token(token: String) = pushService().onNewToken(token)

    /**
     * A bitmap icon is shown by its size and first pixel, for example the alpha-on-white value of
     * a converted small icon; any other icon is named as a resource.
     */
    private fun describe(icon: Icon): String = if (icon.type == Icon.TYPE_BITMAP) {
        "bitmap ${icon.bitmap.width}x${icon.bitmap.height} pixel0=#${Integer.toHexString(icon.bitmap.getPixel(0, 0))}"
    } else {
        "resource ${activity.resources.getResourceEntryName(icon.resId)}"
    }

    /**
     * The events the Pinpoint analytics client holds, each a JSON object with event_type,
     * attributes and metrics.
     */
    fun queuedEvents() = FlutterAwsPinpointPlugin.getPinpointManager(activity).analyticsClient.allEvents

    fun printQueuedEvents() {
        val queued = queuedEvents()
        // Skips what was already printed; if the queue has shrunk below the count, nothing is
        // printed.
        queued.drop(printedEvents).forEach {
            println("queued: ${it.optString("event_type")} attributes=${it.optJSONObject("attributes")} metrics=${it.optJSONObject("metrics")}")
        }
        printedEvents = queued.size
    }

    fun printPinpoint() {
        println("Pinpoint queue:")
        // Resetting the count makes the call below print the whole queue.
        printedEvents = 0
        printQueuedEvents()
        val endpoint = FlutterAwsPinpointPlugin.getPinpointManager(activity).targetingClient.currentEndpoint()
        println("endpoint: address=${endpoint.address} attributes=${endpoint.allAttributes}")
    }

    companion object {
        /**
         * The event channel on which the checkout plug-in streams sheet outcomes.
         */
        const val CHECKOUT_EVENTS = "shopify_checkout_sheet_events"

        /** Each Host is a new app process, so Pinpoint's manager is made anew for its context. */
        fun newProcess() = FlutterAwsPinpointPlugin::class.java.getDeclaredField("pinpointManager")
            .apply { isAccessible = true }.set(null, null)

        /** PushListenerService, created as Android creates it when Firebase delivers to it. */
        fun pushService(): PushListenerService = Robolectric.buildService(PushListenerService::class.java).create().get()

        /** Serves the files of dir on 127.0.0.1, for the push images. */
        fun serve(dir: File, port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // Maps the request path onto dir, so /images/a.png reads dir/images/a.png.
            createContext("/") { exchange ->
                val file = File(dir, exchange.requestURI.path)
                val body = if (file.isFile) file.readBytes() else null
                // A missing file gets 404 with length -1, which tells HttpServer that there is no
                // body.
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                // Closing the body ends the exchange, also when nothing was written.
                exchange.responseBody.use { out -> body?.let { out.write(it) } }
            }
            start()
        }
    }
}
