/*
 * Stand-in for the Shopify Checkout Sheet Kit's event processor: the five callbacks through which
 * a presented checkout reports to its caller.
 */
package com.shopify.checkoutsheetkit

import android.content.Context
import android.webkit.GeolocationPermissions
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.pixelevents.PixelEvent

abstract class DefaultCheckoutEventProcessor(val context: Context) {
    abstract fun onCheckoutCanceled()

    abstract fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent)

    abstract fun onCheckoutFailed(error: CheckoutException)

    abstract fun onWebPixelEvent(event: PixelEvent)

    abstract fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback)
}
