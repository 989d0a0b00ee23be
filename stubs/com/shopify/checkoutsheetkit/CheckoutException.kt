/*
 * Stand-in for the Shopify Checkout Sheet Kit's checkout error: a description and a code.
 */
package com.shopify.checkoutsheetkit

class CheckoutException(val errorDescription: String, val errorCode: String) : Exception(errorDescription)
