package app.errors

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import logging.Logger2

class DefaultCoroutineErrorSource : CoroutineErrorSource {

    override val errors: SharedFlow<Throwable> get() = errorFlow

    /**
     * A supervisor job keeps one child's failure from cancelling its siblings or the scope.
     */
    private val job: CompletableJob = SupervisorJob()

    /**
     * Flow with an unlimited extra buffer, not replay items for new subscriber.
     * And emit unhandled errors that potentially should be handled by consumer of SDK.
     */
    private val errorFlow = MutableSharedFlow<Throwable>(extraBufferCapacity = Channel.UNLIMITED)

    /**
     * A handler that defines the execution behavior of unhandled exceptions.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        // Called for uncaught exceptions from coroutines in coroutineScope; it cannot suspend,
        // hence tryEmit.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger2.instance().log("CoroutineException")
            errorFlow.tryEmit(exception)
        }
    }


    /**
     * A scope created with [job] as its root to control the execution of coroutines it is
     * parent of and the behaviour of unhandled exceptions.
     */
    override val coroutineScope = CoroutineScope(createContext())

    /**
     * Reads job and exceptionHandler, which must be declared above coroutineScope or would still
     * be null here.
     */
    private fun createContext(): CoroutineContext {
        return job + exceptionHandler
    }
}
