/*
 * Drives the checkout plug-in through Host as the Dart app would, then checks what reaches the
 * event stream, the sheet's WebView and the geolocation answers. Before each test the kit is reset
 * and given the automatic colour scheme, and a new Host attaches both plug-ins. Every call idles
 * the main looper afterwards, so the sheets and events the plug-in posts exist before the
 * assertions read them.
 */
package com.example.flutter_shopify_checkout_sheet_plugin

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import com.shopify.checkoutsheetkit.ColorScheme
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import example.Host
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FlutterShopifyCheckoutSheetPluginTest {
    private val channel = "flutter_shopify_checkout_sheet_plugin"
    private val url = "https://shop.example/checkouts/1"
    private val origin = "https://shop.example"
    private lateinit var host: Host

    @Before
    fun attach() {
        // Each test starts from a reset kit with the automatic scheme, which the night-mode test
        // depends on.
        ShopifyCheckoutSheetKit.invalidate()
        ShopifyCheckoutSheetKit.configure { it.colorScheme = ColorScheme.Automatic() }
        host = Host()
    }

    private fun call(method: String, vararg arguments: Pair<String, Any>): String =
        host.call(channel, method, mapOf(*arguments)).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The FAILED shape for failures that carry only a message.
     */
    private fun failed(message: String) = mapOf("event" to "FAILED", "details" to mapOf("message" to message))

    @Test
    fun answersPlatformVersion() {
        assertEquals("answer: Android 15", call("getPlatformVersion"))
    }

    /**
     * Night mode makes the automatic scheme dark, so the sheet stays black until a launch passes
     * disableDarkMode true.
     */
    @Test
    @Config(qualifiers = "night")
    fun preloadsPresentsAndClearsWithColorScheme() {
        assertEquals("answer: null", call("preloadCheckout", "checkoutUrl" to url, "disableDarkMode" to false))
        // Launching after a preload shows the preloaded WebView, which has already loaded the URL.
        assertEquals("answer: null", call("launchCheckout", "checkoutUrl" to url))
        val preloaded = host.sheet()
        assertEquals(url, shadowOf(preloaded).lastLoadedUrl)
        assertEquals(Color.BLACK, shadowOf(preloaded).backgroundColor)

        call("launchCheckout", "checkoutUrl" to url, "disableDarkMode" to true)
        assertSame(preloaded, host.sheet())
        assertEquals(Color.WHITE, shadowOf(preloaded).backgroundColor)

        // After the cache is cleared, the next launch builds a new WebView and loads the URL
        // again.
        assertEquals("answer: null", call("clearPreloadCache"))
        call("launchCheckout", "checkoutUrl" to url)
        assertNotSame(preloaded, host.sheet())
        assertEquals(url, shadowOf(host.sheet()).lastLoadedUrl)
    }

    @Test
    fun sendsSheetOutcomesToEventStream() {
        call("launchCheckout", "checkoutUrl" to url)
        // Messages go in as the page sends them: each becomes one event, in order, and close adds
        // CANCELLED last; nested details pass on as JSON text, so orderDetails {"id": "1001"}
        // becomes the string {"id":"1001"}.
        host.page("""{"event": "completed", "orderDetails": {"id": "1001"}}""")
        host.page("""{"event": "standard", "name": "checkout_started", "data": {"checkout": {"token": "t1"}}}""")
        host.page("""{"event": "custom", "name": "points", "customData": "40"}""")
        host.page("""{"event": "error", "code": "expired", "message": "Checkout has expired"}""")
        host.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(
            mapOf("event" to "COMPLETED", "details" to """{"id":"1001"}"""),
            mapOf("event" to "EVENT", "details" to mapOf("name" to "checkout_started", "data" to """{"token":"t1"}""")),
            mapOf("event" to "EVENT", "details" to mapOf("name" to "points", "data" to "40")),
            mapOf("event" to "FAILED", "details" to mapOf("code" to "expired", "message" to "Checkout has expired")),
            mapOf("event" to "CANCELLED", "details" to "Checkout sheet closed by user"),
        ), host.events)
    }

    @Test
    fun answersGeolocationPromptThroughPermissionDialog() {
        call("launchCheckout", "checkoutUrl" to url)
        // The first prompt waits for the permission dialog, so there is no answer yet; denying
        // answers false false, granting answers true without retain, and once permission is
        // granted the third prompt answers at once with retain true.
        host.geolocation(origin)
        assertTrue(host.answers.isEmpty())
        host.permissions(false)
        host.geolocation(origin)
        host.permissions(true)
        host.geolocation(origin)
        assertEquals(listOf("$origin false false", "$origin true false", "$origin true true"), host.answers)
    }

    @Test
    fun reportsEmptyUrlAndWrongActivityAsFailed() {
        // Bad input is still answered null, and the failure goes to the event stream: an empty URL
        // fails for launch and preload alike, and a plain Activity fails with its class name.
        assertEquals("answer: null", call("launchCheckout", "checkoutUrl" to ""))
        call("preloadCheckout", "checkoutUrl" to "", "disableDarkMode" to true)
        host.checkoutPlugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.setupActivity(Activity::class.java)))
        assertEquals("answer: null", call("launchCheckout", "checkoutUrl" to url))
        call("preloadCheckout", "checkoutUrl" to url)
        val wrongActivity = failed("Context is not a ComponentActivity: android.app.Activity")
        assertEquals(listOf(failed("Invalid checkout URL: "), failed("Invalid checkout URL: "), wrongActivity, wrongActivity), host.events)
        // With no activity, both methods answer NO_ACTIVITY and send no event, so the count stays
        // at four.
        host.checkoutPlugin.onDetachedFromActivity()
        assertEquals("error: NO_ACTIVITY No activity is attached", call("launchCheckout", "checkoutUrl" to url))
        assertEquals("error: NO_ACTIVITY No activity is attached", call("preloadCheckout", "checkoutUrl" to url))
        assertEquals(4, host.events.size)
    }

    @Test
    fun answersUnknownMethodAndDropsEventsWithoutListener() {
        assertEquals("not implemented", call("share"))
        // With the listener cancelled, the FAILED event for the empty URL is not recorded.
        host.messenger.cancel(Host.CHECKOUT_EVENTS, null)
        call("launchCheckout", "checkoutUrl" to "")
        assertTrue(host.events.isEmpty())
    }
}
