/*
 * Drives PushListenerService through Host as Firebase would, then checks which pushes post a
 * notification, what the notification carries, the local broadcast that goes with it, and when a
 * new token reaches the Pinpoint endpoint. The images for image pushes are served from the example
 * folder by Host.serve on a free port.
 */
package com.privavex.aws_pinpoint

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.graphics.drawable.Icon
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushListenerServiceTest {
    /**
     * The campaign keys that make a push a Pinpoint campaign; a push without them posts nothing.
     */
    private val campaign = mapOf("pinpoint.campaign.campaign_id" to "c1", "pinpoint.campaign.campaign_activity_id" to "a1",
        "pinpoint.notification.title" to "Sale", "pinpoint.notification.body" to "Boots at half price")

    private fun posted(host: Host): List<Notification> =
        host.activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }

    @Test
    fun postsForegroundCampaignPushWithImages() {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        val server = Host.serve(File("example"), 0)
        try {
            val images = "http://127.0.0.1:${server.address.port}/images"
            val host = Host()
            host.push("sender", campaign + mapOf("pinpoint.notification.imageUrl" to "$images/picture.png",
                "pinpoint.notification.imageIconUrl" to "$images/large.png", "pinpoint.notification.imageSmallIconUrl" to "$images/small.png"))
            assertTrue(host.broadcasts.single().startsWith("from=sender data={"))
            // The broadcast data holds the icon key although the push did not send it, so the
            // service adds it before broadcasting.
            assertTrue(host.broadcasts.single().contains("pinpoint.notification.icon=ic_notification"))
            val notification = posted(host).single()
            assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
            assertEquals("Boots at half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE, android.graphics.Bitmap::class.java))
            assertNotNull(notification.getLargeIcon())
            // small.png is red (0xC0, 0x30, 0x30): its grey level 91 becomes the alpha of a white pixel.
            assertEquals(Icon.TYPE_BITMAP, notification.smallIcon.type)
            assertEquals(Color.argb(91, 255, 255, 255), notification.smallIcon.bitmap.getPixel(3, 3))
            assertEquals(Color.parseColor("#FF1E63C8"), notification.color)
            // A tap opens the launcher activity that Host registered.
            assertEquals(host.activity.componentName, shadowOf(notification.contentIntent).savedIntent.component)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun postsNothingForPlainPushAndFallsBackWhenImageFails() {
        val host = Host()
        host.push("sender", mapOf("title" to "Not a campaign"))
        assertTrue(posted(host).isEmpty() && host.broadcasts.isEmpty())
        // This image cannot be fetched, so the notification falls back to big text and the
        // ic_notification resource.
        host.push("sender", campaign + ("pinpoint.notification.imageUrl" to "http://127.0.0.1:9/missing.png"))
        val notification = posted(host).single()
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE))
        assertEquals("Boots at half price", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        assertEquals("ic_notification", host.activity.resources.getResourceEntryName(notification.smallIcon.resId))
    }

    @Test
    fun registersTokenOnlyOncePinpointIsInitialized() {
        Host.newProcess()
        val service = Host.pushService()
        // A token that arrives before the manager exists does not create the manager, and it is
        // not written to the endpoint later.
        service.onNewToken("early")
        assertFalse(FlutterAwsPinpointPlugin.isPinPointInitialized(service))
        val endpoint = FlutterAwsPinpointPlugin.getPinpointManager(service).targetingClient
        assertNotEquals("early", endpoint.currentEndpoint().address)
        // Once the manager exists, a new token becomes the endpoint address.
        service.onNewToken("late")
        assertEquals("late", endpoint.currentEndpoint().address)
    }
}
