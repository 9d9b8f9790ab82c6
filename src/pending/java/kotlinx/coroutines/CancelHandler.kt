package kotlinx.coroutines

/**
 * Handler that is invoked with the cause of a cancellation.
 */
internal interface CancelHandler : NotCompleted {

    /**
     * Wraps a cancellation handler function supplied by the user.
     */
    class UserSupplied(private val handler: (Throwable) -> Unit): CancelHandler {
        /**
         * Passes the cause unchanged to the wrapped function; anything it throws reaches the
         * caller.
         */
        override fun invoke(cause: Throwable) {
            handler.invoke(cause)
        }

        override fun toString(): String =
            "CancelHandler.UserSupplied[" + handler.classSimpleName + "@" + hexAddress + "]"
    }

    fun invoke(cause: Throwable)
}
