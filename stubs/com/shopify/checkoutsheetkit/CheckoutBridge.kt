/*
 * Stand-in for the Shopify Checkout Sheet Kit's page protocol: the JavaScript interface that a
 * presented checkout page calls as window.CheckoutSheet.postMessage(json). Each message names its
 * kind under "event":
 *   {"event": "completed", "orderDetails": {"id": "..."}}
 *   {"event": "standard", "name": "...", "data": {"checkout": {"token": "..."}}}
 *   {"event": "custom", "name": "...", "customData": "..."}
 *   {"event": "error", "code": "...", "message": "..."}
 */
package com.shopify.checkoutsheetkit

import android.webkit.JavascriptInterface
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CheckoutBridge(private val processor: DefaultCheckoutEventProcessor) {
    @JavascriptInterface
    fun postMessage(message: String) {
        val body = json.parseToJsonElement(message).jsonObject
        when (body["event"]?.jsonPrimitive?.content) {
            "completed" -> processor.onCheckoutCompleted(json.decodeFromJsonElement(CheckoutCompletedEvent.serializer(), body))
            "standard" -> processor.onWebPixelEvent(json.decodeFromJsonElement(StandardPixelEvent.serializer(), body))
            "custom" -> processor.onWebPixelEvent(json.decodeFromJsonElement(CustomPixelEvent.serializer(), body))
            "error" -> processor.onCheckoutFailed(
                CheckoutException(body["message"]?.jsonPrimitive?.content ?: "", body["code"]?.jsonPrimitive?.content ?: "")
            )
        }
    }

    companion object {
        const val NAME = "CheckoutSheet"
        private val json = Json { ignoreUnknownKeys = true }
    }
}
