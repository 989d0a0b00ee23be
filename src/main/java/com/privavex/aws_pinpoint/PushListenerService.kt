/*
 * Receives Firebase Cloud Messaging pushes and token changes and hands them to the Pinpoint
 * notification client from FlutterAwsPinpointPlugin. A message's data gets a default icon name if
 * it has none, becomes NotificationDetails and goes to handleCampaignPush. Only when that call
 * reports the app in the foreground does this service send a local broadcast and post its own
 * notification, built by buildOreoPlusNotification (by buildLegacyNotification below API 26).
 * Icon, colour and icon name come from manifest meta-data that is read again on every access.
 * Images are downloaded while the notification is built, and NotificationID supplies increasing ids.
 */
package com.privavex.aws_pinpoint

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.privavex.aws_pinpoint.helper.Helpers
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger

class PushListenerService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FlutterAWSPinpoint"
        private const val PINPOINT_NOTIFICATION = "pinpoint.notification"
        /**
         * Payload keys share the prefix, so this is "pinpoint.notification.title"; the other
         * NOTIFICATION_ keys are built the same way.
         */
        private const val NOTIFICATION_TITLE = "$PINPOINT_NOTIFICATION.title"
        private const val NOTIFICATION_BODY = "$PINPOINT_NOTIFICATION.body"
        private const val NOTIFICATION_IMAGE = "$PINPOINT_NOTIFICATION.imageUrl"
        private const val NOTIFICATION_SMALL_ICON = "$PINPOINT_NOTIFICATION.imageSmallIconUrl"
        private const val NOTIFICATION_LARGE_ICON = "$PINPOINT_NOTIFICATION.imageIconUrl"
        private const val NOTIFICATION_ICON = "$PINPOINT_NOTIFICATION.icon"
        /**
         * Channel id passed to both notification builders.
         */
        private const val NOTIFICATION_CHANNEL = "PINPOINT.NOTIFICATION"
        private const val INTENT_SNS_NOTIFICATION_FROM = "from"
        private const val INTENT_SNS_NOTIFICATION_DATA = "data"
        private const val ICON_RESOURCE = ".icon.resource"
        private const val ICON_NAME = ".icon.name"
        private const val ICON_COLOR = ".icon.color"
        /**
         * The ICON_ suffixes are appended to this to form meta-data keys, e.g.
         * "com.privavex.aws_pinpoint.notification.icon.color".
         */
        private const val PACKAGE_NAME = "com.privavex.aws_pinpoint.notification"
        private const val ACTION_PUSH_NOTIFICATION = "push-notification"
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "Message: ${remoteMessage.data}")
        // Fall back to the icon name configured in the manifest metadata
        if(!remoteMessage.data.containsKey(NOTIFICATION_ICON) && defaultIconName != null) {
            remoteMessage.data.put(NOTIFICATION_ICON, defaultIconName)
        }

        val pinpointManager = FlutterAwsPinpointPlugin.getPinpointManager(applicationContext)
        val notificationClient = pinpointManager.notificationClient

        val notificationDetails = NotificationDetails.builder()
                .from(remoteMessage.from)
                .mapData(remoteMessage.data)
                .intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN")
                .build()

        // The result decides everything below. NOT_HANDLED, and any result other than
        // APP_IN_FOREGROUND, gets no further work in this method.
        val result = notificationClient.handleCampaignPush(notificationDetails)

        // if the push was handled by Pinpoint
        // while the app is in the foreground
        if (NotificationClient.CampaignPushResult.NOT_HANDLED != result) {
            if (NotificationClient.CampaignPushResult.APP_IN_FOREGROUND == result) {
                // A HashMap copy is needed because broadcast and the builders take HashMap, and it
                // can be put into an Intent as a serializable extra.
                val dataMap = HashMap(remoteMessage.data)
                val from = remoteMessage.from
                if (from != null) {
                    broadcast(from, dataMap)
                }
                // Android 12 (API 31) and later require a mutability flag on PendingIntent, so
                // FLAG_IMMUTABLE is set there. Older versions get no flags.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else 0

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                
                // Every read of NotificationID.id increments the counter. The request code here
                // and the notification id below therefore differ, e.g. 1 and 2 for the first
                // foreground message.
                val pendingIntent: PendingIntent = PendingIntent.getActivity(
                    this,
                    NotificationID.id,
                    (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).apply {
                        // Starts the app's launcher activity as a new task and clears any existing
                        // one when the notification is tapped.
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    },
                    flags
                )
                val notification : Notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    buildOreoPlusNotification(dataMap, pendingIntent).build()
                } else buildLegacyNotification(dataMap, pendingIntent).build()
                notificationManager.notify(NotificationID.id, notification)
            }
        }

    }
    /**
     * Called when the push notification token changes.
     *
     * @param token The notification token
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // If Pinpoint is not initialized yet, the new token is only passed to super and is not
        // registered here.
        if (FlutterAwsPinpointPlugin.isPinPointInitialized(applicationContext)) {
            Log.d(TAG, "Registering push notifications token onNewToken: $token")
            val pinpointManager = FlutterAwsPinpointPlugin.getPinpointManager(applicationContext)
            val notificationClient = pinpointManager.notificationClient
            notificationClient.registerDeviceToken(token)
        }
    }

    /**
     * Sends the received push message as a local broadcast.
     *
     * @param from Sender of the push message
     * @param dataMap Data of the push message
     */

    private fun broadcast(from: String, dataMap: HashMap<String, String?>) {
        // Only receivers registered with LocalBroadcastManager in this process for
        // "push-notification" get the sender under "from" and the payload map under "data".
        val intent = Intent(ACTION_PUSH_NOTIFICATION)
        intent.putExtra(INTENT_SNS_NOTIFICATION_FROM, from)
        intent.putExtra(INTENT_SNS_NOTIFICATION_DATA, dataMap)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent) 
    }

    /**
     * Builds through NotificationCompat. The small icon is always defaultIcon, and a payload
     * small-icon URL is ignored.
     */
    private fun buildLegacyNotification(notificationData: HashMap<String, String?>, pendingIntent: PendingIntent) : NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)

        builder.setAutoCancel(true)
        builder.setChannelId(NOTIFICATION_CHANNEL)
        builder.setContentIntent(pendingIntent)
        builder.setContentText(notificationData[NOTIFICATION_BODY])
        builder.setContentTitle(notificationData[NOTIFICATION_TITLE])
        builder.setSmallIcon(defaultIcon)
        // getInt yields 0 when the colour key is absent, so no colour is set unless the manifest
        // defines one.
        if (defaultIconColor != 0) {
            builder.setColor(defaultIconColor)
        }

        if (notificationData.containsKey(NOTIFICATION_LARGE_ICON)) {
            val bitmap =
                getBitmap(notificationData[NOTIFICATION_LARGE_ICON])
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
            }
        }
        // Uses a big picture when the image downloads, with the body as summary. A missing key or
        // a failed download both fall back to expandable body text.
        if (notificationData.containsKey(NOTIFICATION_IMAGE)) {
            val bitmap =
                getBitmap(notificationData[NOTIFICATION_IMAGE])
            if (bitmap != null) {
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(notificationData[NOTIFICATION_BODY]))
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(notificationData[NOTIFICATION_BODY]))
            }
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(notificationData[NOTIFICATION_BODY]))
        }
        return builder
    }

    // Create notification for devices running Android O (API 26) or above.
    private fun buildOreoPlusNotification(notificationData: HashMap<String, String?>, pendingIntent: PendingIntent) : Notification.Builder {
        // This constructor needs API 26, so the caller uses this builder only from API 26 on.
        val builder = Notification.Builder(applicationContext, NOTIFICATION_CHANNEL)
        builder.setAutoCancel(true)
        builder.setChannelId(NOTIFICATION_CHANNEL)
        builder.setContentIntent(pendingIntent)
        builder.setContentText(notificationData[NOTIFICATION_BODY])
        builder.setContentTitle(notificationData[NOTIFICATION_TITLE])
        if (defaultIconColor != 0) {
            builder.setColor(defaultIconColor)
        }
        // Each getBitmap call downloads before returning, so up to three images are fetched one
        // after another before the notification is posted.
        if (notificationData.containsKey(NOTIFICATION_LARGE_ICON)) {
            getBitmap(notificationData[NOTIFICATION_LARGE_ICON])?.also {
                builder.setLargeIcon(it)
            }
        }
        // A downloaded small icon goes through Helpers.convertBitmapToAlphaGreyscale before
        // becoming an Icon. A missing key or a failed download falls back to defaultIcon.
        if (notificationData.containsKey(NOTIFICATION_SMALL_ICON)) {
            val smallIcon: Bitmap? =
                getBitmap(notificationData[NOTIFICATION_SMALL_ICON])
            if (smallIcon != null) {
                builder.setSmallIcon(
                    Icon.createWithBitmap(Helpers.convertBitmapToAlphaGreyscale(smallIcon))
                )
            } else {
                builder.setSmallIcon(defaultIcon)
            }
        } else {
            builder.setSmallIcon(defaultIcon)
        }
        // Same image-or-text choice as the legacy builder, using the framework styles instead of
        // NotificationCompat.
        if (notificationData.containsKey(NOTIFICATION_IMAGE)) {
            val bitmap = getBitmap(notificationData[NOTIFICATION_IMAGE])
            if (bitmap != null) {
                builder.setStyle(Notification.BigPictureStyle().bigPicture(bitmap)
                    .setSummaryText(notificationData[NOTIFICATION_BODY]))
            } else {
                builder.setStyle(Notification.BigTextStyle().bigText(notificationData[NOTIFICATION_BODY]))
            }
        } else {
            builder.setStyle(Notification.BigTextStyle().bigText(notificationData[NOTIFICATION_BODY]))
        }
        return builder
    }

    /**
     * Helper method to download an image from the push message.
     *
     * @param imageUrl URL where the image resides
     * @return Bitmap representing the image
     */
    private fun getBitmap(imageUrl: String?): Bitmap? {
        if (imageUrl == null) {
            return null
        }
        try {
            // Waits through get() for the task's result, so the calling thread is held until the
            // image is returned or the wait fails.
            return DownloadImageTask().execute(imageUrl).get()
        } catch (ex: InterruptedException) {
            // Interruption and execution failures are logged and end in the null below, so the
            // callers simply skip that image.
            Log.e(TAG, "Interrupted when downloading image : " + ex.message, ex)
        } catch (ex: ExecutionException) {
            Log.e(TAG, "Failed to execute download image thread : " + ex.message, ex)
        }
        return null
    }

    /**
     * Get the default icon color from the application's manifest metadata.
     * @return The color of the icon, or 0 if not present
     */
    private val defaultIconColor: Int
        get() {
            // Bundle.getInt returns 0 for a missing key, so 0 means no colour is configured.
            return metaData.getInt("$PACKAGE_NAME$ICON_COLOR")
        }

    /**
     * Get the default icon resource from the application's manifest metadata.
     * Failing that, return the app icon.
     * @return The icon,  if present
     */
    private val defaultIcon: Int
        get() {
            // A resource id of 0 means the key is absent, so the application's own icon from
            // ApplicationInfo is used instead.
            val iconResource = metaData.getInt("$PACKAGE_NAME$ICON_RESOURCE")
            if(iconResource == 0) {
                val applicationInfo = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
                return applicationInfo.icon
            } else {
                return iconResource
            }
        }

    /**
     * Get the default icon name from the application's manifest metadata.
     * @return The icon,  if present
     */
    private val defaultIconName: String?
        get() {
            // Returns null when the key is absent, which is the case onMessageReceived checks
            // before adding a default.
            return metaData.getString("$PACKAGE_NAME$ICON_NAME")
        }

     private val metaData: Bundle
        get() {
            // Queried through the package manager on every access, so each getter above rereads
            // the manifest meta-data instead of caching it.
            val ai = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
            return ai.metaData
        }



     /**
      * Supplies ids from a process-wide AtomicInteger, so each read gets a new value even from
      * concurrent threads. The first read returns 1, and the value wraps to negative after
      * Int.MAX_VALUE.
      */
     object NotificationID {
        private val counter = AtomicInteger(0)
        val id: Int
            get() = counter.incrementAndGet()
    }
}
