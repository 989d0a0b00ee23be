/*
 * Stand-in for the Shopify Checkout Sheet Kit, written from the plug-in's calls alone. present()
 * shows a dialog over the activity with a WebView that loads the checkout in the configured colour
 * scheme; closing the dialog cancels the checkout, a page load error fails it, the page's
 * geolocation prompt goes to the processor, and the page reports completion, pixel events and
 * errors as JSON messages through the CheckoutSheet JavaScript interface (see CheckoutBridge).
 * preload() loads a checkout ahead of time, and invalidate() drops it.
 */
package com.shopify.checkoutsheetkit

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

class Configuration(var colorScheme: ColorScheme = ColorScheme.Automatic())

object ShopifyCheckoutSheetKit {
    private val configuration = Configuration()
    private var preloadedUrl: String? = null
    private var preloadedView: WebView? = null

    fun configure(block: (Configuration) -> Unit) = block(configuration)

    fun preload(checkoutUrl: String, context: ComponentActivity) {
        preloadedView = load(checkoutUrl, context)
        preloadedUrl = checkoutUrl
    }

    fun invalidate() {
        preloadedView = null
        preloadedUrl = null
    }

    fun present(checkoutUrl: String, context: ComponentActivity, processor: DefaultCheckoutEventProcessor) {
        // A preloaded checkout of the same URL is shown as it is, taken out of an earlier sheet.
        val webView = preloadedView?.takeIf { preloadedUrl == checkoutUrl }
            ?.also { (it.parent as? ViewGroup)?.removeView(it) }
            ?: load(checkoutUrl, context)
        webView.setBackgroundColor(configuration.colorScheme.backgroundColor(context))
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    processor.onCheckoutFailed(CheckoutException(error.description.toString(), "load_error"))
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                processor.onGeolocationPermissionsShowPrompt(origin, callback)
            }
        }
        webView.addJavascriptInterface(CheckoutBridge(processor), CheckoutBridge.NAME)
        Dialog(context).apply {
            setContentView(webView)
            setOnCancelListener { processor.onCheckoutCanceled() }
            show()
        }
    }

    private fun load(checkoutUrl: String, context: Context): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        loadUrl(checkoutUrl)
    }
}
