/*
 * Downloads and decodes one image for PushListenerService.getBitmap, off the calling thread. The
 * result is null when the download or the decoding fails.
 */
package com.privavex.aws_pinpoint

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import java.net.URL

@Suppress("DEPRECATION")
class DownloadImageTask : AsyncTask<String, Void, Bitmap?>() {
    override fun doInBackground(vararg urls: String): Bitmap? {
        return try {
            URL(urls[0]).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e("DownloadImageTask", "Failed to download image ${urls[0]}: ${e.message}")
            null
        }
    }
}
