/*
 * Stand-in for the Shopify Checkout Sheet Kit's colour schemes: Automatic (the default) follows the
 * system's night mode, Light is always light.
 */
package com.shopify.checkoutsheetkit

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

sealed class ColorScheme {
    class Automatic : ColorScheme()

    class Light : ColorScheme()

    fun backgroundColor(context: Context): Int {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (this is Automatic && night == Configuration.UI_MODE_NIGHT_YES) Color.BLACK else Color.WHITE
    }
}
