/*
 * Stand-in for the Shopify Checkout Sheet Kit's completion event: the completed order's details.
 */
package com.shopify.checkoutsheetkit.lifecycleevents

import kotlinx.serialization.Serializable

@Serializable
class CheckoutCompletedEvent(val orderDetails: OrderDetails)

@Serializable
class OrderDetails(val id: String)
