/*
 * Sends user-account analytics events from React Native to the UserSession held by the analytics
 * module. Each bridge method converts its ReadableMap arguments into native user values, then
 * calls the UserSession method of the same name; that call is skipped when no session is
 * available. Unlike the playback module, these methods run on whatever thread the bridge calls
 * them on, with no UI-thread hop. logout also asks the analytics module to remove the user session
 * after reporting.
 */
package com.ixletor.analytics

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.session.user.UserSession
import com.ixletor.vstb7.logging.Logger

class QPNxgUserSessionModule(private val reactContext: ReactApplicationContext) :ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val MODULE_NAME = "QPNxgUserSession"
    }

    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("QP-RN-ANALYTICS")
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)
    }

    // region Helpers

    private val userSession: UserSession?
        get() {
        // Because this is a getter, each access resolves the analytics module and its session
        // again, so a session created or removed between calls is seen by the next call.
        return getAnalyticsModule(reactContext)?.userSession
        }

    private fun removeUserSession() {
        // Does nothing when the analytics module is not registered.
        getAnalyticsModule(reactContext)?.removeUserSession()
    }

    // endregion

    // region React native Methods

    @ReactMethod
    fun addErrorEvent(userMap: ReadableMap, errorMap: ReadableMap) {
        logger.debug { "addErrorEvent" }
        // Both maps are converted before the session check, so the conversion runs even when no
        // session will receive the event.
        val user = toUser(userMap)
        val userError = toUserError(errorMap)
        // Named arguments: the converted error goes to error and the converted user goes to value.
        userSession?.addErrorEvent(error = userError, value = user)
    }

    @ReactMethod
    fun changeSubscription(userMap: ReadableMap) {
        logger.debug { "changeSubscription" }
        val user = toUser(userMap)
        userSession?.changeSubscription(user)
    }

    @ReactMethod
    fun completePayment(userMap: ReadableMap) {
        logger.debug { "completePayment" }
        val user = toUser(userMap)
        userSession?.completePayment(user)
    }

    @ReactMethod
    fun createProfile(userMap: ReadableMap) {
        logger.debug { "createProfile" }
        val user = toUser(userMap)
        userSession?.createProfile(user)
    }

    @ReactMethod
    fun deleteProfile(userMap: ReadableMap) {
        logger.debug { "delete profile" }
        val user = toUser(userMap)
        userSession?.deleteProfile(user)
    }

    @ReactMethod
    fun forgotPassword(userMap: ReadableMap) {
        logger.debug { "forgot password" }
        val user = toUser(userMap)
        userSession?.forgotPassword(user)
    }
  override fun getName(): String {
        // The name JavaScript uses to reach this module, distinct from the playback module's name.
        return QPNxgUserSessionModule.MODULE_NAME
    }

    @ReactMethod
    fun login(userMap: ReadableMap) {
        logger.debug { "login" }
        val user = toUser(userMap)
        userSession?.login(user)
    }

    @ReactMethod
    fun logout(userMap: ReadableMap) {
        logger.debug { "logout" }
        val user = toUser(userMap)
        userSession?.logout(user)
        // Runs only after logout has been reported, so the session still reachable through the
        // getter receives the logout before its removal is requested.
        removeUserSession()
    }

    @ReactMethod
    fun purchaseSubscription(userMap: ReadableMap) {
        logger.debug { "purchaseSubscription" }
        val user = toUser(userMap)
        userSession?.purchaseSubscription(user)
    }

    @ReactMethod
    fun purchaseSubscriptionCancel(userMap: ReadableMap) {
        logger.debug { "purchase subscription cancel" }
        val user = toUser(userMap)
        userSession?.purchaseSubscriptionCancel(user)
    }

    @ReactMethod
    fun purchaseSubscriptionFailure(userMap: ReadableMap) {
        logger.debug { "purchase subscription failure" }
        val user = toUser(userMap)
        userSession?.purchaseSubscriptionFailure(user)
    }

    @ReactMethod
    fun signup(userMap: ReadableMap) {
        logger.debug { "signup" }
        val user = toUser(userMap)
        userSession?.signup(user)
    }

    @ReactMethod
    fun startSubscription(userMap: ReadableMap) {
        logger.debug { "startSubscription" }
        val user = toUser(userMap)
        userSession?.startSubscription(user)
    }

    @ReactMethod
    fun updateProfile(userMap: ReadableMap) {
        logger.debug { "updateProfile" }
        val user = toUser(userMap)
        userSession?.updateProfile(user)
    }

    // endregion
}
