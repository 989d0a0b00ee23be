/*
 * Records shopping, account and session analytics events through the Pinpoint manager that the
 * caller sets on the manager field. Every method follows the same path: it reads the manager, gets
 * its analytics client, builds a named event with string attributes and numeric metrics, records
 * it, and calls submitEvents to send the queue. Some methods also write endpoint attributes
 * through the targeting client and then push the profile with updateEndpointProfile. The sign-up,
 * sign-in and user-data methods also attach the user id, and optionally a profile, through Amplify
 * Analytics. The only shared state is the manager, which must be set before any call.
 */
package com.privavex.aws_pinpoint

import android.util.Log

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.amazonaws.mobileconnectors.pinpoint.analytics.monetization.GooglePlayMonetizationEventBuilder
import com.amplifyframework.analytics.AnalyticsProperties
import com.amplifyframework.analytics.UserProfile
import com.amplifyframework.core.Amplify
import com.google.gson.internal.LinkedTreeMap

/**
 * Each method is self-contained and ends by flushing its own event, so callers can invoke them in
 * any order once the manager is set.
 */
class FlutterPinpointAnalytics {
    /**
     * Every method dereferences this with !!, so any call made while it is still null throws
     * NullPointerException before anything is recorded. Each call reads the field again, so
     * replacing the manager takes effect on the next call.
     */
    var manager: PinpointManager? = null
    /**
     * Logcat tag for the confirmation line that each method writes after submitting its event.
     */
    private val TAG = "FlutterPinpointAnalytics"
    
    /**
     * Opens a session and closes it straight away, so the session client produces its start and
     * stop records. The calls must stay in this order because stop closes the session that start
     * opened. It then flushes everything queued.
     */
    fun logSession() {
        val sessionClient = manager!!.getSessionClient()
        sessionClient.startSession()
        sessionClient.stopSession()

        manager!!.getAnalyticsClient().submitEvents()
    }

    fun logAddPaymentInfo(){
        val analyticsClient = manager!!.getAnalyticsClient()
        // The value is the string "true", not a boolean, because event attributes here are
        // strings.
        val addPaymentInfoEvent =
                analyticsClient.createEvent("AddPaymentInfo")
                        .withAttribute("addedPaymentInfo", "true")

        // recordEvent only queues the event on the client, and submitEvents sends the queue. This
        // pair closes every method in the class.
        analyticsClient.recordEvent(addPaymentInfoEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "AddPaymentInfo event logged")
    }

    /**
     * Marks the endpoint with pendingPurchase "Yes". logEcommercePurchase sets it back to "No",
     * and so does logRemoveFromBasket when the last item goes.
     */
    fun logAddToBasket(itemId:String?, itemName:String?, itemCategory:String?, currency:String?, price:Double?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val targetingClient = manager!!.getTargetingClient()
        // Ids, names and currency go in as string attributes, and price goes in as a numeric
        // metric.
        val addToBasketEvent =
                analyticsClient.createEvent("AddToBasket")
                        .withAttribute("itemId", itemId)
                        .withAttribute("itemName", itemName)
                        .withAttribute("itemCategory", itemCategory)
                        .withAttribute("currency", currency)
                        .withMetric("price", price)
        analyticsClient.recordEvent(addToBasketEvent)
        analyticsClient.submitEvents()

        // Targeting attribute values are lists of strings, so a single flag is wrapped as a
        // one-element list. The change is then sent with updateEndpointProfile.
        targetingClient.addAttribute("pendingPurchase", listOf("Yes"))
        targetingClient.updateEndpointProfile()
        Log.i(TAG, "AddToBasket event logged")
    }

    fun logEcommercePurchase(currency:String?, price:Double?, itemId:String?, quantity:Double?, transactionId:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val targetingClient = manager!!.getTargetingClient()
        // The monetization builder turns currency, unit price, product id, transaction id and
        // quantity into one purchase event. build() returns that event, which is recorded like any
        // other event.
        val purchase = GooglePlayMonetizationEventBuilder.create(analyticsClient)
                .withCurrency(currency)
                .withItemPrice(price)
                .withProductId(itemId)
                .withTransactionId(transactionId)
                .withQuantity(quantity)
                .build()
        analyticsClient.recordEvent(purchase)
        analyticsClient.submitEvents()

        // Clears the basket flag set by logAddToBasket and stores the transaction id as
        // lastOrderId. Both are sent in the single profile update that follows.
        targetingClient.addAttribute("pendingPurchase", listOf("No"))
        targetingClient.addAttribute("lastOrderId", listOf(transactionId))
        targetingClient.updateEndpointProfile()
        Log.i(TAG, "EcommercePurchase event logged")
    }

    fun logAddToWishlist(itemId:String?, itemName:String?, itemCategory:String?, price:Double?, currency:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val addToWishlistEvent =
                analyticsClient.createEvent("AddToWishlist")
                        .withAttribute("itemId", itemId)
                        .withAttribute("itemName", itemName)
                        .withAttribute("itemCategory", itemCategory)
                        .withAttribute("currency", currency)
                        .withMetric("price", price)
        analyticsClient.recordEvent(addToWishlistEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "AddToWishlist event logged")
    }

    /**
     * BeginCheckout carries only its event name, with no attributes or metrics.
     */
    fun logBeginCheckout(){
        val analyticsClient = manager!!.getAnalyticsClient()
        val beginCheckoutEvent =
                analyticsClient.createEvent("BeginCheckout")
        analyticsClient.recordEvent(beginCheckoutEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "BeginCheckout event logged")
    }

    /**
     * lat and lng are forced with !!, so a null coordinate throws before the user is identified or
     * the event is recorded. The display name joins the two parts with one space: "Jane" and "Doe"
     * give "Jane Doe". The phone number travels as a custom property. identifyUser runs before the
     * SignUp event is queued.
     */
    fun logSignUp(userId:String, email:String, firstName:String, lastName:String, phoneNumber:String, lat:Double?, lng:Double?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val signUpEvent = analyticsClient.createEvent("SignUp")

        val location = UserProfile.Location.builder()
                .latitude(lat!!)
                .longitude(lng!!)
                .build()
        val customProps = AnalyticsProperties.builder()
                .add("phoneNumber", phoneNumber)
                .build()
        val userProfile = UserProfile.builder()
            .location(location)
            .name("$firstName $lastName")
            .email(email)
            .customProperties(customProps)
            .build()

        Amplify.Analytics.identifyUser(userId, userProfile)
        analyticsClient.recordEvent(signUpEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SignUp event logged")
    }

    /**
     * Identifies the user by id alone and passes no profile. It records the same "SignUp" event
     * name as logSignUp, and only the log line tells the two apart.
     */
    fun logSignUpId(userId:String){
        val analyticsClient = manager!!.getAnalyticsClient()
        val signUpEvent = analyticsClient.createEvent("SignUp")

        Amplify.Analytics.identifyUser(userId, null)
        analyticsClient.recordEvent(signUpEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SignUpId event logged")
    }

    /**
     * Same profile-building path as logSignUp, including the !! on lat and lng, but it records a
     * "SignIn" event.
     */
    fun logSignIn(userId:String, email:String, firstName:String, lastName:String, phoneNumber:String, lat:Double?, lng:Double?) {
        val analyticsClient = manager!!.getAnalyticsClient()
        val signInEvent = analyticsClient.createEvent("SignIn")

        val location = UserProfile.Location.builder()
            .latitude(lat!!)
            .longitude(lng!!)
            .build()
        val customProps = AnalyticsProperties.builder()
            .add("phoneNumber", phoneNumber)
            .build()
        val userProfile = UserProfile.builder()
            .location(location)
            .name("$firstName $lastName")
            .email(email)
            .customProperties(customProps)
            .build()

        Amplify.Analytics.identifyUser(userId, userProfile)
        analyticsClient.recordEvent(signInEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SignIn event logged")
    }

    /**
     * Id-only form of logSignIn: it passes no profile and records the same "SignIn" event name.
     */
    fun logSignInId(userId:String) {
        val analyticsClient = manager!!.getAnalyticsClient()
        val signInEvent = analyticsClient.createEvent("SignIn")

        Amplify.Analytics.identifyUser(userId, null)
        analyticsClient.recordEvent(signInEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SignInId event logged")
    }

    /**
     * Same attribute and metric layout as logAddToWishlist under the event name "PresentOffer".
     */
    fun logPresentOffer(itemId:String?, itemName:String?, itemCategory:String?, price:Double?, currency:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val presentOfferEvent =
                analyticsClient.createEvent("PresentOffer")
                        .withAttribute("itemId", itemId)
                        .withAttribute("itemName", itemName)
                        .withAttribute("itemCategory", itemCategory)
                        .withAttribute("currency", currency)
                        .withMetric("price", price)
        analyticsClient.recordEvent(presentOfferEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "PresentOffer event logged")
    }

    /**
     * Both price and quantity are numeric metrics here. The event is queued first. When
     * lastItemRemoved is true, pendingPurchase is reset to "No" and the endpoint is pushed before
     * the queued event is submitted.
     */
    fun logRemoveFromBasket(itemId:String?, itemName:String?, itemCategory:String?, quantity:Double?, price:Double?, currency:String?, lastItemRemoved: Boolean){
        val analyticsClient = manager!!.getAnalyticsClient()
        val removeFromBasketEvent = analyticsClient.createEvent("RemoveFromBasket")
                .withAttribute("itemId", itemId)
                .withAttribute("itemName", itemName)
                .withAttribute("itemCategory", itemCategory)
                .withAttribute("currency", currency)
                .withMetric("price", price)
                .withMetric("quantity", quantity)
        analyticsClient.recordEvent(removeFromBasketEvent)

        if (lastItemRemoved) {
            val targetingClient = manager!!.getTargetingClient()
            targetingClient.addAttribute("pendingPurchase", listOf("No"))
            targetingClient.updateEndpointProfile()
        }

        analyticsClient.submitEvents()
        Log.i(TAG, "RemoveFromBasket event logged")
    }

    /**
     * The search term is a non-null String, so it is always present as an attribute.
     */
    fun logSearch(searchTerm:String){
        val analyticsClient = manager!!.getAnalyticsClient()
        val searchEvent = analyticsClient.createEvent("Search")
                .withAttribute("searchTerm", searchTerm)
        analyticsClient.recordEvent(searchEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "Search event logged")
    }

    fun logSelectContent(contentType:String?, contentName:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val selectContentEvent =
                analyticsClient.createEvent("SelectContent")
                        .withAttribute("contentType", contentType)
                        .withAttribute("contentName", contentName)
        analyticsClient.recordEvent(selectContentEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "SelectContent event logged")
    }

    fun logShare(contentType:String?, itemId:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val shareEvent = analyticsClient.createEvent("Share")
                .withAttribute("contentType", contentType)
                .withAttribute("itemId", itemId)
        analyticsClient.recordEvent(shareEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "Share event logged")
    }

    /**
     * Filters arrive already flattened into one string attribute, beside category, search term and
     * sort order.
     */
    fun logViewListing(filters:String?, category:String?, searchTerm:String?, orderBy:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val viewListingEvent =
                analyticsClient.createEvent("ViewListing")
                        .withAttribute("filters", filters)
                        .withAttribute("category", category)
                        .withAttribute("searchTerm", searchTerm)
                        .withAttribute("orderBy", orderBy)
        analyticsClient.recordEvent(viewListingEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "ViewListing event logged")
    }

    /**
     * Like the other item events, but it also carries the search term that led to the item.
     */
    fun logViewItem(itemId:String?, itemName:String?, itemCategory:String?, price:Double?, currency:String?, searchTerm:String?){
        val analyticsClient = manager!!.getAnalyticsClient()
        val viewItemEvent =
                analyticsClient.createEvent("ViewItem")
                        .withAttribute("itemId", itemId)
                        .withAttribute("itemName", itemName)
                        .withAttribute("itemCategory", itemCategory)
                        .withAttribute("currency", currency)
                        .withAttribute("searchTerm", searchTerm)
                        .withMetric("price", price)
        analyticsClient.recordEvent(viewItemEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "ViewItem event logged")
    }

    /**
     * Screen changes are tracked as a custom "SetCurrentScreen" event whose routeName attribute
     * names the screen.
     */
    fun setCurrentScreen(routeName:String){
        val analyticsClient = manager!!.getAnalyticsClient()
        val setCurrentScreenEvent = analyticsClient.createEvent("SetCurrentScreen")
                .withAttribute("routeName", routeName)
        analyticsClient.recordEvent(setCurrentScreenEvent)
        analyticsClient.submitEvents()

        Log.i(TAG, "SetCurrentScreen event logged")
    }

    /**
     * Each map in the list must hold "key" and "value" entries. Both are turned into strings with
     * toString, so a missing entry becomes the text "null", and a number that Gson parsed, such as
     * 2, arrives as "2.0". For example, {key: "tier", value: 2} sets tier to ["2.0"]. The
     * attributes are added locally first, the empty marker event is then sent, and the profile
     * update goes last.
     */
    fun setUserAttributes(userId:String, attributes:List<LinkedTreeMap<String, Any>>){
        val analyticsClient = manager!!.getAnalyticsClient()
        val targetingClient = manager!!.getTargetingClient()
        val setUserAttributesEvent = analyticsClient.createEvent("SetUserAttributes")
        
        attributes.forEach { item ->
            targetingClient.addAttribute(item["key"].toString(), listOf(item["value"].toString()))
        }
        
        analyticsClient.recordEvent(setUserAttributesEvent)
        analyticsClient.submitEvents()
        targetingClient.updateEndpointProfile()

        Log.i(TAG, "SetUserAttributes event logged")
    }

    /**
     * Same flow as logSignUp: the !! on lat and lng, the name joined with a space and the phone
     * number as a custom property. The event is named "SetUserData".
     */
    fun setUserData(userId:String, email:String, firstName:String, lastName:String, phoneNumber:String, lat:Double?, lng:Double?) {
        val analyticsClient = manager!!.getAnalyticsClient()
        val setUserDataEvent = analyticsClient.createEvent("SetUserData")

        val location = UserProfile.Location.builder()
            .latitude(lat!!)
            .longitude(lng!!)
            .build()
        val customProps = AnalyticsProperties.builder()
            .add("phoneNumber", phoneNumber)
            .build()
        val userProfile = UserProfile.builder()
            .location(location)
            .name("$firstName $lastName")
            .email(email)
            .customProperties(customProps)
            .build()

        Amplify.Analytics.identifyUser(userId, userProfile)
        analyticsClient.recordEvent(setUserDataEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SetUserData event logged")
    }

    /**
     * Sets sessionPaused to "Yes" and pushes the endpoint before the SessionPaused event is queued
     * and sent. logSessionResumed undoes this with "No".
     */
    fun logSessionPaused(){
        val analyticsClient = manager!!.getAnalyticsClient()
        val sessionEvent = analyticsClient.createEvent("SessionPaused")
        val targetingClient = manager!!.getTargetingClient()
        targetingClient.addAttribute("sessionPaused", listOf("Yes"))
        targetingClient.updateEndpointProfile()
        analyticsClient.recordEvent(sessionEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SessionPaused event logged")
    }

    /**
     * Counterpart of logSessionPaused: it resets sessionPaused to "No" on the endpoint, then
     * records and submits "SessionResumed".
     */
    fun logSessionResumed(){
        val analyticsClient = manager!!.getAnalyticsClient()
        val sessionEvent = analyticsClient.createEvent("SessionResumed")
        val targetingClient = manager!!.getTargetingClient()
        targetingClient.addAttribute("sessionPaused", listOf("No"))
        targetingClient.updateEndpointProfile()
        analyticsClient.recordEvent(sessionEvent)
        analyticsClient.submitEvents()
        Log.i(TAG, "SessionResumed event logged")
    }

}
