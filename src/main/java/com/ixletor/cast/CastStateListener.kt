/*
 * Relays cast session lifecycle callbacks from the vstb7 cast manager to JavaScript as device
 * events. Session start and failure, session end, device availability, device registration and
 * playback authorisation each build a WritableMap with zero, one or two string entries and pass it
 * to sendEvent under a name from CastStateListenerKt. Resume and suspend do nothing, while custom
 * errors and cast manager initialisation results are only logged and never reach JavaScript. Like
 * CastPlayerListener, it holds the React context weakly and drops events once that context is
 * gone.
 */
package com.ixletor.cast

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.cast.CastManagerStateListener
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import java.lang.ref.WeakReference

class CastStateListener(reactContext: ReactContext) : CastManagerStateListener {

    private val weakContext:WeakReference<ReactContext> = WeakReference(reactContext)
    private val reactContext: ReactContext?
        get() = weakContext.get()
    /**
     * Every log call in this class goes through this logger, tagged with MODULE_NAME and prefixed
     * with call-site info; whether the debug messages appear depends on the WARN level set here.
     */
    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(MODULE_NAME)
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)
    }

    /**
     * The payload carries only the device ID, under the castDeviceID key.
     */
    override fun onSessionStarted(castDeviceID: String) {
        logger.debug { "onSessionStarted" }
        val params: WritableMap = Arguments.createMap().apply {
            putString(CAST_DEVICE_ID , castDeviceID)
        }
        sendEvent(reactContext, CAST_SESSION_STARTED, params)
    }

    /**
     * Only the error message is sent, under castSessionError; the error code is not included here.
     */
    override fun onSessionStartError(error: Error) {
        logger.debug { "onSessionStartFailed (error: $error" }
        val params: WritableMap = Arguments.createMap().apply {
            putString(CAST_SESSION_ERROR, error.getErrorMessage())
        }
        sendEvent(reactContext, CAST_SESSION_START_FAILED, params)
    }

    override fun onSessionResumed(castDeviceID: String) {

    }

    /**
     * The error may be null, for example on a normal end; both keys are still written, so
     * JavaScript then gets castSessionEndedError and castSessionEndedErrorCode as null rather than
     * missing.
     */
    override fun onSessionEnded(error: Error?) {
        logger.debug { "onSessionEnded (error: $error" }
        val params: WritableMap = Arguments.createMap().apply {
            putString(CAST_SESSION_ENDED_ERROR, error?.getErrorMessage())
            // The code is sent as a string, e.g. a code of 42 arrives as "42".
            putString(CAST_SESSION_ENDED_ERROR_CODE, error?.getErrorCode()?.toString())
        }
        sendEvent(reactContext, CAST_SESSION_ENDED, params)
    }

    override fun onSessionSuspended() {

    }

    /**
     * An empty map, so the event name alone signals that a device is available.
     */
    override fun onCastDeviceAvailable() {
        logger.debug { "onCastDeviceAvailable" }
        val params: WritableMap = Arguments.createMap()
        sendEvent(reactContext, CAST_PLAYER_DEVICE_AVAILABILITY, params)
    }

    override fun onDeviceRegistered() {
        logger.debug { "onDeviceRegistered" }
        val params: WritableMap = Arguments.createMap()
        sendEvent(reactContext, CAST_SESSION_DEVICE_REG_SUCCESS, params)
    }

    /**
     * Only the error message is forwarded, under castSessionDeviceRegErrMsg.
     */
    override fun onDeviceRegistrationError(error: Error) {
        logger.debug { "onUserDataRegistrationError (error: $error" }
        val params: WritableMap = Arguments.createMap().apply {
            putString(CAST_SESSION_DEVICE_REG_ERROR_MSG, error.getErrorMessage())
        }
        sendEvent(reactContext, CAST_SESSION_DEVICE_REG_ERROR, params)
    }

    override fun onPlaybackAuthorised() {
        logger.debug { "onPlaybackAuthorised success" }
        val params: WritableMap = Arguments.createMap()
        sendEvent(reactContext, CAST_SESSION_PLAYBACK_AUTH, params)
    }

    /**
     * Only the error message is forwarded, under castSessionPlaybackAuthErrorMsg.
     */
    override fun onPlaybackAuthorisationError(error: Error) {
        logger.debug { "onPlaybackAuthorisationError (error: $error" }
        val params: WritableMap = Arguments.createMap().apply {
            putString(CAST_SESSION_PLAYBACK_AUTH_ERROR_MSG, error.getErrorMessage())
        }
        sendEvent(reactContext, CAST_SESSION_PLAYBACK_AUTH_ERROR, params)
    }

    /**
     * Custom errors are logged but not sent to JavaScript.
     */
    override fun onCustomError(error: Error) {
        logger.debug { "onCastError: $error" }
    }

    override fun onCastManagerInitializationSuccess() {
        logger.debug { "onCastManagerInitialized" }
    }

    /**
     * The failure is logged at error level only; no event tells JavaScript that initialisation
     * failed.
     */
    override fun onCastManagerInitializationFailure(error: Error) {
        logger.error { "Cast Manager not initialised because of error $error" }
    }

    /**
     * Same behaviour as CastPlayerListener.sendEvent: a collected context means the event is
     * silently dropped.
     */
    private fun sendEvent(context: ReactContext?, eventName: String, params: WritableMap) {
        if (null == context){
            return
        }
        logger.debug { "sendEvent: >>$eventName<<" }
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
