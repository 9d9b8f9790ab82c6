/*
 * Wraps the Cast framework for the app: it obtains the shared CastContext asynchronously, tracks
 * the current cast session, and exchanges JSON messages with the receiver over one custom
 * namespace. Initialization starts in the constructor. Its outcome is stored and pushed to one
 * weakly held CastManagerStateListener, which also hears it on registration if it registers late.
 * Session callbacks create a CastPlayer and bind the CastPlayerChannel as the namespace callback
 * once a session is connected, and clear the player when a session ends disconnected. Outgoing
 * messages are serialized with Moshi, and their per-message status is routed either to the state
 * listener or to the player.
 */
package com.ixletor.vstb7.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.cast.internal.CastPlayerChannel
import com.ixletor.vstb7.cast.model.CastMessage
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.cast.model.MessageOrigin
import com.ixletor.vstb7.cast.model.MessageType
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * The constructor does not wait for the framework: castContext stays null, and no listener hears
 * anything, until the shared-instance task completes.
 */
class CastManager(appContext: Context, logger: Logger = defaultCastLogger) {

    private val logger: Logger
    private val appContext: Context
    /**
     * Assigned only in the success listener, so it stays null if initialization fails.
     */
    var castContext: CastContext? = null
    private var sessionManager: SessionManager? = null
    private var onCastManagerInitializationError: Error? = null
    /**
     * Reading this before initialization succeeds throws, because castContext is still null. Once
     * read, the value is fixed.
     */
    val castOptions: CastOptions by lazy { castContext!!.castOptions }
    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling the others. The Main
     * dispatcher keeps listener and session work on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Set when a connected session starts or resumes, and cleared only when an ended session is
     * disconnected. While it is null, outgoing messages are not sent.
     */
    internal var currentCastSession: CastSession? = null
    internal var castPlayer: CastPlayer? = null
    /**
     * One channel instance does two jobs: it is the namespace message callback, and it is the
     * sender for every outgoing message.
     */
    private val messageChannel = CastPlayerChannel()
    /**
     * Held weakly, so the caller must keep its own strong reference. If the listener is collected,
     * every callback here silently becomes a no-op.
     */
    private var managerStateListener: WeakReference<CastManagerStateListener>? = null
    /**
     * Handed to getSharedInstance and shut down in dispose.
     */
    private val castExecutor = Executors.newSingleThreadExecutor()

    init {
        this.logger = logger
        this.appContext = appContext

        // Main.immediate runs the block at once when the constructor is already on the main
        // thread, instead of posting it.
        coroutineScope.launch(context = Dispatchers.Main.immediate) {
            try {
                // The catch below covers exceptions thrown while requesting the task. Failures of
                // the task itself arrive in the failure listener.
                CastContext.getSharedInstance(this@CastManager.appContext, castExecutor)
                    .addOnSuccessListener { context ->
                        requireNotNull(context)
                        this@CastManager.logger.trace { "CastManager initialization succeeded" }
                        this@CastManager.castContext = context

                        // The state and session listeners are registered before success is
                        // reported, so a listener reacting to success already receives session
                        // events.
                        castContext?.addCastStateListener(castStateListener)
                        sessionManager = castContext?.sessionManager
                        sessionManager?.addSessionManagerListener(
                            sessionManagerListener,
                            CastSession::class.java
                        )
                        managerStateListener?.get()?.onCastManagerInitializationSuccess()

                    }.addOnFailureListener { e ->
                        this@CastManager.logger.trace { "CastManager initialization failed because of $e" }
                        // The failure is stored and pushed to a registered listener. A listener
                        // registering later learns of it on registration.
                        val error = castError(e)
                        this@CastManager.onCastManagerInitializationError = error
                        managerStateListener?.get()?.onCastManagerInitializationFailure(error)
                    }
            }catch (e: Exception) {
                val error = castError(e)
                this@CastManager.onCastManagerInitializationError = error
                managerStateListener?.get()?.onCastManagerInitializationFailure(error)
            }
        }
    }

    /**
     * Every initialization failure uses the same code and message, with the cause kept in the
     * exception field.
     */
    private fun castError(exception: Exception) = Error(
        errorCode = 4194824,
        errorMessage = "CastManager initialization failed",
        exception = exception
    )

    /**
     * Any state other than no devices counts as available, so the listener is notified again on
     * each such state change.
     */
    private val castStateListener = CastStateListener { state ->
        if (state != CastState.NO_DEVICES_AVAILABLE) managerStateListener?.get()
            ?.onCastDeviceAvailable()
    }

    private val sessionManagerListener: SessionManagerListener<CastSession> = object  :
        SessionManagerListener<CastSession> {
        override fun onSessionEnded(session: CastSession, error: Int) {
            logger.debug { "Cast session ended with error: $error" }

            // The session and player are cleared only when the session is disconnected. Otherwise
            // they stay in place for a later resume.
            if(session.isDisconnected){
                currentCastSession = null
                castPlayer?.dispose()
                castPlayer = null
            }

            // Unhooks the channel registered for this namespace in
            // maybeCreatePlayerAndRelatedPlaybackContext.
            session.removeMessageReceivedCallbacks("urn:x-cast:com.ixletor.platform.player.cast")
            val e = Error.create(error, "Cast session ended with error")
            managerStateListener?.get()?.onSessionEnded(e)
        }

        override fun onSessionEnding(session: CastSession) {
            logger.debug { "Cast session is ending" }
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            logger.debug { "Cast session failed to resume (error: $error)" }
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            logger.debug { "Cast session has been successfully resumed" }
            // Resume goes through the same setup as start. The suspension flag decides whether the
            // message callback is registered again.
            maybeCreatePlayerAndRelatedPlaybackContext(
                session,
                isSessionResumed = true,
                wasSessionSuspended = wasSuspended
            )
        }

        override fun onSessionResuming(session: CastSession, sessionID: String) {
            logger.debug { "Cast session is attempting to resume (session ID: $sessionID)" }
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            logger.debug { "Cast session failed to start (error: $error)" }
            val e = Error.create(error, "Cast session failed to start")
            managerStateListener?.get()?.onSessionStartError(e)
        }

        override fun onSessionStarted(session: CastSession, sessionID: String) {
            logger.debug { "Cast session has been successfully started (session ID: $sessionID)" }

            maybeCreatePlayerAndRelatedPlaybackContext(
                session,
                isSessionResumed = false,
                wasSessionSuspended = false
            )
        }

        override fun onSessionStarting(session: CastSession) {
            logger.debug { "Cast session is attempting to start" }
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            logger.debug { "Cast session has been suspended (reason: $reason)" }
            // Suspension leaves the session, the player and the message callback untouched. A
            // later resume with wasSuspended true reuses them.
            managerStateListener?.get()?.onSessionSuspended()
        }
    }

    private fun maybeCreatePlayerAndRelatedPlaybackContext(
        session: CastSession,
        isSessionResumed: Boolean,
        wasSessionSuspended: Boolean
    ) {
        // The listener hears about the start or resume, with the device ID, whenever a device is
        // present, even if the session is not connected.
        session.castDevice?.run {
            if (isSessionResumed)
                managerStateListener?.get()?.onSessionResumed(deviceId)
            else
                managerStateListener?.get()?.onSessionStarted(deviceId)
        }

        if(session.isConnected) {

            // An existing session is kept in preference to the new one, and the player is bound to
            // whichever session is kept.
            this.currentCastSession = currentCastSession ?: session

            if (castPlayer == null) {
                // The player is created once, with the default logger rather than the one passed
                // to this manager.
                castPlayer = CastPlayer(currentCastSession!!, defaultCastLogger)
            }

            // A resumed suspended session keeps its existing message callbacks
            if (!wasSessionSuspended)
                session.setMessageReceivedCallbacks(
                    "urn:x-cast:com.ixletor.platform.player.cast",
                    messageChannel
                )
        }
    }

    /**
     * Serializes the payload and hands it to the channel. Replies and errors come back through
     * messageStatusHandler, keyed by message name.
     */
    private fun sendMessageInner(
        payload: CastMessage,
        namespace: String = "urn:x-cast:com.ixletor.platform.player.cast",
        messageName: MessageName = MessageName.CUSTOM
    ) {
        // The adapter built here is also used to parse the incoming ad message strings below.
        val moshi: Moshi = Moshi.Builder().build()
        val adapter: JsonAdapter<CastMessage> = moshi.adapter(CastMessage::class.java)
        val messagePayLoad = adapter.toJson(payload)
        // With no current session nothing is sent, so no status handler ever runs for this
        // message.
        currentCastSession?.let { castSession ->
            messageChannel.sendMessage(
                coroutineScope,
                castSession,
                messagePayLoad,
                messageName,
                namespace,
                messageStatusHandler = { type, result ->
                    when (result) {
                        is Result.Failure<*, *> -> {
                            // Registration, authorisation and custom failures reach the state
                            // listener. Each assumes the failure value is an Error.
                            when (type) {
                                MessageName.DEVICE_REGISTRATION -> {

                                    managerStateListener?.get()
                                        ?.onDeviceRegistrationError(result.value as Error)
                                }

                                MessageName.PLAYBACK_AUTHORISATION -> {
                                    managerStateListener?.get()
                                        ?.onPlaybackAuthorisationError(result.value as Error)
                                }

                                MessageName.CUSTOM -> {
                                    managerStateListener?.get()
                                        ?.onCustomError(result.value as Error)
                                }

                                else -> {
                                    // Failures for every other message name, including
                                    // USER_CONTEXT, are passed to the player with their raw value.
                                    castPlayer?.handleReceiverMessagesForPlayback(
                                        type,
                                        result.value
                                    )
                                }
                            }
                        }

                        is Result.Success<String, *> -> {
                            when (type) {
                                MessageName.DEVICE_REGISTRATION -> {
                                    managerStateListener?.get()?.onDeviceRegistered()
                                }

                                MessageName.PLAYBACK_AUTHORISATION -> {
                                    managerStateListener?.get()?.onPlaybackAuthorised()
                                }

                                // Ad messages arrive as JSON strings. Each is decoded into a
                                // CastMessage, and only its inner message reaches the player. If
                                // fromJson returns null, the player receives null.
                                MessageName.AD_CUE_POINTS, MessageName.AD_BREAKS, MessageName.AD_BREAK_START, MessageName.AD_START, MessageName.AD_PROGRESS_UPDATE, MessageName.AD_END, MessageName.AD_BREAK_END, MessageName.AD_ERROR -> {
                                    val message = adapter.fromJson((result.value as String))
                                    castPlayer?.handleReceiverMessagesForPlayback(
                                        type,
                                        message?.message
                                    )
                                }

                                else -> {}
                            }
                        }
                    }
                })
        }
    }

    fun dispose() {
        // Listeners are removed before the session is ended, so the resulting session-end
        // callbacks no longer reach this manager.
        coroutineScope.launch(Dispatchers.Main.immediate) {
            castContext?.removeCastStateListener(castStateListener)
            sessionManager?.removeSessionManagerListener(
                sessionManagerListener,
                CastSession::class.java
            )
            unregisterCastManagerStateListener()
            // Passing true also asks the framework to stop casting on the receiver, not just to
            // disconnect the sender.
            sessionManager?.endCurrentSession(true)
            castPlayer?.dispose()
            // The executor is shut down last, after the framework objects that were given it have
            // been detached.
            castExecutor.shutdown()
        }
    }

    fun registerCastManagerStateListener(managerStateListener: CastManagerStateListener) {

        // Only one listener is kept, and a new registration replaces the previous one.
        this.managerStateListener = WeakReference(managerStateListener)

        // Reports the initialization state known at this moment. If initialization is still
        // pending, nothing is reported now, and the outcome is pushed to the registered listener
        // when it arrives.
        if (onCastManagerInitializationError != null) {

            logger.error { "CastManager initialization failed: $onCastManagerInitializationError" }

            this.managerStateListener?.get()
                ?.onCastManagerInitializationFailure(onCastManagerInitializationError!!)
        } else if (castContext != null) {
            logger.trace { "CastManager initialization successful" }
            this.managerStateListener?.get()?.onCastManagerInitializationSuccess()
        }
    }

    fun unregisterCastManagerStateListener() {
        // Dropping the reference silences all further callbacks, including a pending
        // initialization result.
        managerStateListener = null
    }

    fun registerUserData(
        platformClient: PlatformClient,
        castDeviceID: String,
        authToken: String
    ) {
        // The proxy describes the receiver, using the given device ID and this manager's current
        // session for its device fields.
        val platformProxyClient = ProxyPlatformClient(castDeviceID, this)
        val userContext = UserContext(
            authToken,
            PlatformClientData(platformClient.type, platformClient.id),
            PlatformClientData(platformProxyClient.type, platformProxyClient.id)
        )

        // Sent as USER_CONTEXT, so a failure is passed to the player and a success is ignored by
        // the status handler.
        sendMessageInner(
            CastMessage(
                MessageName.USER_CONTEXT,
                MessageType.INFO,
                MessageOrigin.SENDER,
                userContext
            ), messageName = MessageName.USER_CONTEXT
        )
    }

    fun sendMessage(message: CastMessage) {
        // Uses the default namespace and the CUSTOM name, so failures reach onCustomError and
        // successes produce no callback.
        sendMessageInner(message)
    }

    /**
     * Serialized by a Moshi generated adapter. The property names become the JSON keys sent to the
     * receiver.
     */
    @JsonClass(generateAdapter = true)
    data class UserContext(
        val userAuthToken: String,
        val platformClient: PlatformClientData,
        val platformProxyClient: PlatformClientData,
    )

    /**
     * Holds a platform client's type and ID, as copied from it in registerUserData.
     */
    @JsonClass(generateAdapter = true)
    data class PlatformClientData(
        val name: String, val id: String
    )
}
