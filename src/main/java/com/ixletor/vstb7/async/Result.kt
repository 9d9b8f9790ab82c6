package com.ixletor.vstb7.async

/**
 * A monad representing two possible outcomes of a process or transformation:
 * [Success] and [Failure].
 */
sealed class Result<out Success, out Failure> {
    /**
     * This case represents a failure, or an "unsuccessful" computation of some transformation.
     * This case carries a value of any type that the developer may use to pass some
     * human-friendly value to represent a failure.
     */
    data class Failure<out Success, out Failure>(val value: Failure) : Result<Success, Failure>()

    /**
     * This case represents the "successful" computation of some transformation,
     * and carries a value of any type that the developer may use to represent a successful value.
     */
    data class Success<out Success, out Failure>(val value: Success) : Result<Success, Failure>()
}
