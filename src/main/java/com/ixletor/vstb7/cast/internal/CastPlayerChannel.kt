/*
 * Sends string messages to a Cast receiver over a custom namespace and turns the receiver's JSON
 * replies into success or error results. sendMessage stores the caller's handler in a field, then
 * sends on the main dispatcher, but only if the session is connected. A failed send is reported to
 * the handler passed with that call. Replies arrive through onMessageReceived, are parsed as
 * CastMessage, and go to whichever handler was stored last. Nothing is delivered until sendMessage
 * has run at least once.
 */
package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.cast.defaultCastLogger
import com.ixletor.vstb7.cast.model.CastMessage
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.cast.model.MessageType
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CastPlayerChannel(private val logger: Logger = defaultCastLogger) : Cast.MessageReceivedCallback {

    companion object {
        const val DEFAULT_NAMESPACE: String = "urn:x-cast:com.ixletor.platform.player.cast"
    }

    /**
     * Shared by every send and every reply; only the most recently set handler receives replies.
     */
    private var messageStatusHandler: ((MessageName, Result<String, Error>) -> Unit)? = null

    fun sendMessage(
        coroutineScope: CoroutineScope,
        castSession: CastSession,
        message: String,
        messageName: MessageName,
        namespace: String = DEFAULT_NAMESPACE,
        messageStatusHandler: ((MessageName, Result<String, Error>) -> Unit)
    ) {
        // Overwritten on every call before the coroutine starts, so replies to an earlier message
        // go to the newest handler.
        this.messageStatusHandler = messageStatusHandler
        coroutineScope.launch(Dispatchers.Main) {
            // When the session is not connected the message is dropped and no handler is called.
            if (castSession.isConnected) {
                castSession.sendMessage(namespace, message).setResultCallback(object : ResultCallback<Status> {
                    override fun onResult(result: Status) {
                        onSendStatus(result)
                    }

                    private fun onSendStatus(result: Status) {
                        // A successful send produces no callback; success is only reported when
                        // the receiver replies through onMessageReceived.
                        if (!result.isSuccess) {
                            logger.warn { describeFailure(result) }
                            // When the status has no message, the library's text name for the
                            // status code is used instead.
                            val e = Error.create(
                                result.statusCode,
                                result.statusMessage ?: CommonStatusCodes.getStatusCodeString(result.statusCode),
                                messageName.name
                            )
                            // Uses this call's handler parameter rather than the field, so the
                            // send failure reaches the caller that sent it.
                            messageStatusHandler(messageName, Result.Failure(e))
                        }
                    }

                    private fun describeFailure(status: Status) : String {
                        return "Sending message failed: ${status.statusMessage}(status code: ${status.statusCode})"
                    }
                })
            }
        }
    }

    override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {

        logger.debug { "Message received: $message" }
        // Replies that arrive before any sendMessage are logged and then dropped.
        messageStatusHandler?.let { callback ->
            val adapter: JsonAdapter<CastMessage> = Moshi.Builder().build().adapter(CastMessage::class.java)
            try {
                val messageObject = adapter.fromJson(message)
                messageObject?.let { castMessage ->
                    val messageName = castMessage.messageName
                    val messageType = castMessage.messageType
                    val result: Result<String, Error> =
                        if (messageType == MessageType.ERROR) {
                            // Moshi decodes JSON numbers in untyped maps as Double. A missing key
                            // or a wrong type throws a cast exception, which the catch below
                            // swallows, so the handler is not called.
                            val errorCode = (castMessage.message as Map<*, *>)["errorCode"] as Double
                            val errorMessage = (castMessage.message as Map<*, *>)["errorMessage"] as String
                            // For example, a componentErrorCode of 12.0 gives "Component Error
                            // Code: 12".
                            val componentErrorCode = "Component Error Code: ${((castMessage.message as Map<*, *>)["componentErrorCode"] as Double).toInt()}"
                            // A nested internalError map becomes an inner Error, passed as the
                            // fourth argument.
                            val e = if ((castMessage.message as Map<*, *>).containsKey("internalError")) {
                                val internalMap = (castMessage.message as Map<*, *>)["internalError"] as Map<*, *>
                                val internalCode = internalMap["errorCode"] as Double
                                val internalMessage = internalMap["errorMessage"] as String
                                val interalCompoentErrorCode = internalMap["componentErrorCode"] as Double
                                // For example, a contextDescription of "timeout" with code 3.0
                                // gives "timeout, Component Error Code: 3".
                                val contextDescription = if (internalMap.containsKey("contextDescription")) {
                                    (internalMap["contextDescription"] as String).plus(", Component Error Code: ${interalCompoentErrorCode.toInt()}") }
                                else
                                    "Component Error Code: ${interalCompoentErrorCode.toInt()}"

                                Error.create(
                                    errorCode.toInt(),
                                    errorMessage,
                                    componentErrorCode,
                                    Error.create(internalCode.toInt(),internalMessage, contextDescription)
                                )
                            }
                            else {
                                Error.create(
                                    errorCode.toInt(),
                                    errorMessage,
                                    componentErrorCode
                                )
                            }
                            Result.Failure(e)
                        }
                        else {
                            // Non-error replies pass on the whole raw JSON string, not the parsed
                            // payload.
                            Result.Success(message)
                        }
                    // The name comes from the reply itself, not from the message that was sent.
                    callback(messageName, result)
                }

            } catch (e: Exception) {
                // Parse or cast failures are only logged at debug level, and the handler is not
                // invoked.
                logger.debug { e.message }
            }
        }
    }
}
