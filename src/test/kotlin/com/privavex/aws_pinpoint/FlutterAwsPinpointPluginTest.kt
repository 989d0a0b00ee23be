/*
 * Drives the Pinpoint plug-in through its channel on a new Host for each test, then checks the
 * events queued in the analytics client and the attributes set on the current endpoint. queued
 * turns each event since the test began into its type followed by its attributes and metrics
 * sorted by name, so the expected lines do not depend on key order.
 */
package com.privavex.aws_pinpoint

import com.amplifyframework.core.Amplify
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterAwsPinpointPluginTest {
    private lateinit var host: Host
    /**
     * The queue size right after attach, so only the events a test causes are compared.
     */
    private var queuedBefore = 0

    @Before
    fun attach() {
        host = Host()
        queuedBefore = host.queuedEvents().size
    }

    private fun call(method: String, vararg arguments: Pair<String, Any>) = host.call("flutter_aws_pinpoint", method, mapOf(*arguments))

    /** Each event queued since the test began, as its type and its sorted attributes and metrics. */
    private fun queued(): List<String> = host.queuedEvents().drop(queuedBefore).map { event ->
        val fields = listOf("attributes", "metrics").flatMap { part ->
            event.optJSONObject(part)?.let { o -> o.keys().asSequence().map { "$it=${o.get(it)}" }.toList() } ?: emptyList()
        }
        (listOf(event.getString("event_type")) + fields.sorted()).joinToString(" ")
    }

    private fun endpointAttribute(name: String) =
        FlutterAwsPinpointPlugin.getPinpointManager(host.activity).targetingClient.currentEndpoint().getAttribute(name)

    @Test
    fun attachConfiguresAmplifyAndAnswersChannel() {
        assertTrue(FlutterAwsPinpointPlugin.isPinPointInitialized(host.activity))
        assertTrue(Amplify.Analytics.plugins.isNotEmpty())
        // logRefund is not a channel method: it answers not implemented and queues nothing.
        assertEquals("answer: null", call("logBeginCheckout"))
        assertEquals("not implemented", call("logRefund"))
        assertEquals(listOf("BeginCheckout"), queued())
    }

    @Test
    fun recordsShoppingEventsAndPendingPurchase() {
        val boot = arrayOf("itemId" to "b1", "itemName" to "Boot", "itemCategory" to "shoes", "currency" to "EUR", "price" to 89.5)
        call("logAddToBasket", *boot)
        call("logAddToBasket", "itemId" to "s1", "price" to 4.0)
        // Removing one item with lastItemRemoved false keeps pendingPurchase at Yes; removing the
        // last one sets No, and a purchase also leaves No and stores its transaction id as
        // lastOrderId.
        call("logRemoveFromBasket", "itemId" to "s1", "quantity" to 1.0, "price" to 4.0, "lastItemRemoved" to false)
        assertEquals(listOf("Yes"), endpointAttribute("pendingPurchase"))
        call("logRemoveFromBasket", *boot, "quantity" to 1.0, "lastItemRemoved" to true)
        assertEquals(listOf("No"), endpointAttribute("pendingPurchase"))
        call("logAddToBasket", *boot)
        call("logEcommercePurchase", "currency" to "EUR", "price" to 89.5, "itemId" to "b1", "quantity" to 1.0, "transactionId" to "o-7")
        assertEquals(listOf("No"), endpointAttribute("pendingPurchase"))
        assertEquals(listOf("o-7"), endpointAttribute("lastOrderId"))
        call("logViewItem", *boot, "searchTerm" to "boots")
        call("logSearch", "searchTerm" to "boots")

        val basket = "currency=EUR itemCategory=shoes itemId=b1 itemName=Boot price=89.5"
        // The purchase is queued as Pinpoint's monetization event, with underscore-prefixed names
        // and store Google Play, not as a custom event.
        assertEquals(listOf("AddToBasket $basket", "AddToBasket itemId=s1 price=4", "RemoveFromBasket itemId=s1 price=4 quantity=1",
            "RemoveFromBasket $basket quantity=1", "AddToBasket $basket",
            "_monetization.purchase _currency=EUR _item_price=89.5 _product_id=b1 _quantity=1 _store=Google Play _transaction_id=o-7",
            "ViewItem $basket searchTerm=boots", "Search searchTerm=boots"), queued())
    }

    @Test
    fun identifiesUsersAndRefusesProfileWithoutLocation() {
        val user = arrayOf("userId" to "u1", "email" to "jane@example.com", "firstName" to "Jane", "lastName" to "Doe", "phoneNumber" to "+31")
        assertEquals("answer: null", call("logSignUp", *user, "lat" to 52.37, "lng" to 4.89))
        // Without lat the profile is refused with an error and nothing is queued, so only SignUp
        // and SignIn are expected.
        assertTrue(call("setUserData", *user, "lng" to 4.89).startsWith("error: "))
        assertEquals("answer: null", call("logSignInId", "userId" to "u1"))
        assertEquals(listOf("SignUp", "SignIn"), queued())
    }

    @Test
    fun setsUserAttributesFromJson() {
        // attributes is a JSON array of key and value objects; Gson reads the number 2 as a
        // Double, so the endpoint holds 2.0.
        call("setUserAttributes", "userId" to "u1", "attributes" to """[{"key": "tier", "value": "gold"}, {"key": "visits", "value": 2}]""")
        assertEquals(listOf("gold"), endpointAttribute("tier"))
        assertEquals(listOf("2.0"), endpointAttribute("visits"))
        assertEquals(listOf("SetUserAttributes"), queued())
    }

    @Test
    fun recordsSessionsAndScreens() {
        call("logSession")
        call("logSessionPaused")
        assertEquals(listOf("Yes"), endpointAttribute("sessionPaused"))
        call("logSessionResumed")
        assertEquals(listOf("No"), endpointAttribute("sessionPaused"))
        call("setCurrentScreen", "routeName" to "home")
        // logSession queues the session start; logSessionPaused queues the session stop and
        // SessionPaused and sets sessionPaused to Yes; resuming sets it to No.
        assertEquals(listOf("_session.start", "_session.stop", "SessionPaused", "SessionResumed", "SetCurrentScreen routeName=home"), queued())
    }
}
