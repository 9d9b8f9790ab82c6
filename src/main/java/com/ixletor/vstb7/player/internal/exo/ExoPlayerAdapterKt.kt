/*
 * Holds package-level constants, a logger built on first access and tagged EXO_ADAPTER with
 * call-site prefixes, and the single buffering-timer slot shared across the package.
 */
@file:JvmName("ExoPlayerAdapterKt")

package com.ixletor.vstb7.player.internal.exo

import android.os.CountDownTimer
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal const val EXO_ADAPTER_TAG = "EXO_ADAPTER"
private const val VIDEO_SURFACE_TAG = "QPVideoRenderingSurface"
private const val BASE_MEDIA_SESSION_ID = "EXO_ADAPTER_MEDIA_SESSION"
private const val MIN_PLAYBACK_RATE = 0.0f
private const val MAX_PLAYBACK_RATE = 1.0f
private const val THREAD_SYNC_TIMEOUT = 5L
private const val DEFAULT_TIMER_INTERVAL_MS = 1000L
/**
 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
 */
private const val HR_TO_MS_CONVERSION_FACTOR = 60L * 60L * 1000L
private const val SECOND_POSITION_IN_LAYOUT = 1

val defaultAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(EXO_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Single shared slot, which BufferTimeoutTimer sets back to null when its countdown finishes.
 */
internal var bufferTimeoutWatch: CountDownTimer? = null
