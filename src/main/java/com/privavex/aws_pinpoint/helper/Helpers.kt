/*
 * Image helpers for the notifications that PushListenerService posts.
 */
package com.privavex.aws_pinpoint.helper

import android.graphics.Bitmap
import android.graphics.Color

object Helpers {
    /**
     * Android draws a notification's small icon from its alpha channel alone, so a coloured image
     * would show as a solid shape. This keeps the picture by turning each pixel's grey level
     * (luminance, weighted by its own alpha) into the alpha of a white pixel.
     */
    @JvmStatic
    fun convertBitmapToAlphaGreyscale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val grey = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000
            pixels[i] = Color.argb(grey * Color.alpha(pixel) / 255, 255, 255, 255)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
