/*
 * Runs the given suspend callback in the caller's coroutine and returns its result.
 */
package com.ixletor.vstb7.heartbeat.internal

internal suspend fun processCallsCoroutine(callback: suspend () -> Unit) = callback()
