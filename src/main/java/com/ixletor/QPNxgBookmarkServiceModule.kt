/*
 * Bridges a bookmarks service to React Native JavaScript through promises.
 * initializeBookmarkService builds one service from a config map and the platform authorizer and
 * stores it in a shared field. Every other method reads that field and rejects at once with
 * "BookmarkService is not configured" while it is null. Otherwise each one converts its JS
 * arguments, runs the service call on an IO coroutine, and settles the promise. A Failure rejects
 * with code "-1" and a converted error, and a Success resolves with a converted JS value.
 * Initialization must therefore resolve before any bookmark call, and calling it again replaces
 * the stored service for later calls.
 */
package com.ixletor

import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.ConversionUtils.bookmarkServiceParamsFrom
import com.ixletor.ConversionUtils.bookmarksServiceConfigFrom
import com.ixletor.ConversionUtils.toBookmarkRecordJS
import com.ixletor.ConversionUtils.toBookmarkRecordListJS
import com.ixletor.ConversionUtils.toErrorJS
import com.ixletor.ConversionUtils.toSortByType
import com.ixletor.ConversionUtils.toSortOrderType
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.BookmarksFactory
import com.ixletor.vstb7.bookmarks.BookmarksService
import com.ixletor.vstb7.platform.PlatformAuthorizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class QPNxgBookmarkServiceModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * SupervisorJob keeps one failed launch from cancelling the whole scope, so later calls can
   * still launch. Dispatchers.IO runs the service calls away from the thread that invoked the
   * bridge method.
   */
  private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * Stays null until initialization succeeds. The assignment comes after every step that can
   * throw, so a failed initialization leaves any earlier service in place.
   */
  private var bookmarkService: BookmarksService? = null

  override fun getName(): String {
    return MODULE_NAME
  }

  @ReactMethod
  fun initializeBookmarkService(config: ReadableMap, promise: Promise) {
    Log.i(MODULE_NAME, "initializeBookmarkService")

    // Catching RuntimeException also covers the IllegalArgumentException thrown below when no
    // authorizer exists. Any such failure, including one from reading the config, rejects with its
    // own message and cause.
    try {
      val authorizer = PlatformAuthorizer.instance
        ?: throw IllegalArgumentException("PlatformAuthorizer not configure yet")
      // The config is converted only after the authorizer check, so a missing authorizer is
      // reported even when the config map is also unusable.
      val service = bookmarksServiceConfigFrom(config)
      bookmarkService = BookmarksFactory.createBookmarksService(
        service.bookmarkServiceEndpoint,
        authorizer,
      )
      promise.resolve(null)
    } catch (e: RuntimeException) {
      promise.reject(IllegalStateException(e.message, e))
    }
  }

  @ReactMethod
  fun getBookmarks(bookmarkParamsMap: ReadableMap, promise: Promise) {
    Log.v(MODULE_NAME, "getBookmarks")
    // The let binding captures the service current at call time. A later re-initialization does
    // not change which service an already launched call uses.
    bookmarkService?.let { bookmarkService ->
      val params = bookmarkServiceParamsFrom(bookmarkParamsMap)
      coroutineScope.launch {
        Log.v(MODULE_NAME, "launched - bookmarkService")
        // The sort fields are mapped to service enum types here, inside the coroutine, while
        // paging values pass through unchanged.
        val result = bookmarkService.getBookmarks(
          params.pageNumber,
          params.pageSize,
          toSortByType(params.sortBy),
          toSortOrderType(params.sortOrder)
        )

        when (result) {
          is Result.Failure ->  {
            Log.v(MODULE_NAME, "failure_result = ${result.value}")
            promise.reject("-1", toErrorJS(result.value))
          }
          is Result.Success -> {
            Log.v(MODULE_NAME, "success_result = ${result.value}")
            promise.resolve(toBookmarkRecordListJS(result.value))
          }
        }
      }
    } ?: run {
      promise.reject(IllegalStateException("BookmarkService is not configured"))
    }
  }

  @ReactMethod
  fun getBookmark(contentID: String, promise: Promise) {
    Log.v(MODULE_NAME, "getBookmark")
    // Same guard-then-launch shape as getBookmarks, but the content ID is passed straight through
    // without conversion.
    bookmarkService?.let { bookmarkService ->
      coroutineScope.launch {
        Log.v(MODULE_NAME, "launched - bookmarkService")
        val result = bookmarkService.getBookmark(contentID)

        when (result) {
          is Result.Failure ->  {
            Log.v(MODULE_NAME, "failure_result = ${result.value}")
            promise.reject("-1", toErrorJS(result.value))
          }
          is Result.Success -> {
            Log.v(MODULE_NAME, "success_result = ${result.value}")
            promise.resolve(toBookmarkRecordJS(result.value))
          }
        }
      }
    } ?: run {
      promise.reject(IllegalStateException("BookmarkService is not configured"))
    }
  }

  @ReactMethod
  fun getBookmarkCount(promise: Promise) {
    Log.v(MODULE_NAME, "getBookmark")
    bookmarkService?.let { bookmarkService ->
      coroutineScope.launch {
        Log.v(MODULE_NAME, "launched - bookmarkService")
        val result = bookmarkService.getBookmarksCount()

        when (result) {
          is Result.Failure ->  {
            Log.v(MODULE_NAME, "failure_result = ${result.value}")
            promise.reject("-1", toErrorJS(result.value))
          }
          is Result.Success -> {
            Log.v(MODULE_NAME, "success_result = ${result.value}")
            // Only the count field of the success value reaches JS, not the whole result object.
            promise.resolve(result.value.count)
          }
        }
      }
    } ?: run {
      promise.reject(IllegalStateException("BookmarkService is not configured"))
    }
  }

  @ReactMethod
  fun putBookmark(
    contentID: String,
    offset: Double,
    seasonId: String? = null,
    episodeId: String? = null,
    promise: Promise,
  ) {
    Log.v(MODULE_NAME, "putBookmark")
    // The warning is logged on every call, including calls that then reject because the service is
    // unset.
    Log.w(MODULE_NAME, "We do no recommend using this API directly. Use BookmarkManager to manage the bookmarks.")
    bookmarkService?.let { bookmarkService ->
      coroutineScope.launch {
        Log.v(MODULE_NAME, "launched - bookmarkService")
        // The JS offset arrives as a Double, and toLong drops the fractional part, so 12.9 is sent
        // as 12. The last four parameters are always passed as null.
        val result = bookmarkService.putBookmark(
          contentID,
          offset.toLong(),
          seasonId,
          episodeId,
          null,
          null,
          null,
          null,
        )
        when (result) {
          is Result.Failure ->  {
            Log.v(MODULE_NAME, "failure_result = ${result.value}")
            promise.reject("-1", toErrorJS(result.value))
          }
          is Result.Success -> {
            Log.v(MODULE_NAME, "success_result = ${result.value}")
            // The promise resolves with null, so JS only learns that the write succeeded, not what
            // the service returned.
            promise.resolve(null)
          }
        }
      }
    } ?: run {
      promise.reject(IllegalStateException("BookmarkService is not configured"))
    }
  }

  @ReactMethod
  fun deleteBookmark(contentID: String, promise: Promise) {
    Log.v(MODULE_NAME, "deleteBookmark")
    Log.w(MODULE_NAME, "We do no recommend using this API directly. Use BookmarkManager to manage the bookmarks.")
    bookmarkService?.let { bookmarkService ->
      coroutineScope.launch {
        Log.v(MODULE_NAME, "launched - bookmarkService")
        // Only the content ID identifies the bookmark to delete, and the other two parameters are
        // always null.
        val result = bookmarkService.deleteBookmark(
          contentID,
          null,
          null,
        )
        when (result) {
          is Result.Failure ->  {
            Log.v(MODULE_NAME, "failure_result = ${result.value}")
            promise.reject("-1", toErrorJS(result.value))
          }
          is Result.Success -> {
            Log.v(MODULE_NAME, "success_result = ${result.value}")
            promise.resolve(null)
          }
        }
      }
    } ?: run {
      promise.reject(IllegalStateException("BookmarkService is not configured"))
    }
  }

  companion object {
    /**
     * The same string is both the module name JS uses to look the module up through getName and
     * the tag on every log line.
     */
    private const val MODULE_NAME = "QPNxgBookmarkService"
  }
}
