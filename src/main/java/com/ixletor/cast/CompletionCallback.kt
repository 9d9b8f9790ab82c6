/*
 * Turns a callback-style authorization result into the resumption of a suspended coroutine. A
 * non-null value resumes with Success, otherwise a non-null error resumes with Failure.
 */
package com.ixletor.cast

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.UserAuthorizationData
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Suspend function helper callback
 */
internal class CompletionCallback constructor(
  private val continuation: CancellableContinuation<Result<UserAuthorizationData, Error>>
) : Callback<UserAuthorizationData, Error> {

  /**
   * The value wins if both are given; when both are null nothing resumes, so the waiting coroutine
   * stays suspended until it is cancelled.
   */
  override fun complete(value: UserAuthorizationData?, error: Error?) {
    if (value != null) {
      continuation.resume(Result.Success(value))
    } else if (error != null) {
      continuation.resume(Result.Failure(error))
    }
  }
}
