/*
 * Stand-in for the Shopify Checkout Sheet Kit's web pixel events: standard events carry the
 * checkout they describe, custom events carry the page's own data as text.
 */
package com.shopify.checkoutsheetkit.pixelevents

import kotlinx.serialization.Serializable

interface PixelEvent {
    val name: String?
}

@Serializable
class StandardPixelEvent(override val name: String? = null, val data: StandardPixelEventData? = null) : PixelEvent

@Serializable
class StandardPixelEventData(val checkout: Checkout? = null)

@Serializable
class Checkout(val token: String? = null)

@Serializable
class CustomPixelEvent(override val name: String? = null, val customData: String? = null) : PixelEvent
