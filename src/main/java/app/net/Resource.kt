package app.net

/**
 * Type-safe wrapper for handling API response state.
 */
data class Resource<T>(
    private val status: Status,
    val data: T? = null,
    private val message: String? = null,
    val error: Throwable? = null,
    val requestTime: Long = 0L,
    val responseTime: Long = 0L
) {
    enum class Status {
        SUCCESS,
        ERROR,
        /**
         * Neither factory method produces DEFAULT.
         */
        DEFAULT
    }

    /**
     * Check if request was successful
     */
    fun isSuccess(): Boolean = status == Status.SUCCESS && data != null

    /**
     * error() leaves both timings at 0 and falls back to a fixed message when the throwable has
     * none. A SUCCESS with null data still reports isSuccess() false.
     */
    companion object Factory {
        /**
         * Create a success resource with request/response timing metadata.
         */
        fun <T> success(data: T, requestTime: Long, responseTime: Long): Resource<T> =
            Resource(
                status = Status.SUCCESS,
                data = data,
                requestTime = requestTime,
                responseTime = responseTime
            )

        /**
         * Create an error resource
         */
        fun <T> error(error: Throwable): Resource<T> =
            Resource(
                status = Status.ERROR,
                error = error,
                message = error.message ?: "Something went wrong"
            )
    }
}
