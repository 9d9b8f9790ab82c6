/*
 * Chooses how many pages to preload from the device's performance tier and turns that count into a
 * set of page indices around the current page, clipped to the pages that exist. getPagesWindow is
 * the only public way to reach getPreloadCount, so each window call asks the classifier again. The
 * companion also holds a shared tagged logger and an initial buffer duration constant.
 */
package com.ixletor.vstb7.shorts.internal.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.performance.DevicePerformanceClassifier

internal class CommonUtils {

    internal companion object {
        private const val DEFAULT_PRELOAD_COUNT_LOW_END_DEVICE = 3
        private const val DEFAULT_PRELOAD_COUNT_MEDIUM_END_DEVICE = 5
        private const val DEFAULT_PRELOAD_COUNT_HIGH_END_DEVICE = 7
        const val DEFAULT_PREFERRED_INITIAL_BUFFER_DURATION = 2500

        val logger: Logger =
            FoundationFactory.defaultPlatformFactory().loggerWith {
                tag("MICRODRAMA")
                prefixCallSiteInfo(true)
                maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
            }

        /**
         * Suspends because the classifier call does; the when has no else branch, so it names
         * every capability value and gives 7, 5 or 3.
         */
        private suspend fun getPreloadCount(): Int {
            val performanceCategory = DevicePerformanceClassifier.getDeviceCapabilities()
            return when (performanceCategory) {
                DeviceCapability.HIGH_END -> {
                    logger.trace {
                        "Device is classified as $performanceCategory and the preload count is $DEFAULT_PRELOAD_COUNT_HIGH_END_DEVICE"
                    }
                    DEFAULT_PRELOAD_COUNT_HIGH_END_DEVICE
                }

                DeviceCapability.MID_RANGE -> {
                    logger.trace {
                        "Device is classified as $performanceCategory and the preload count is $DEFAULT_PRELOAD_COUNT_MEDIUM_END_DEVICE"
                    }
                    DEFAULT_PRELOAD_COUNT_MEDIUM_END_DEVICE
                }

                DeviceCapability.LOW_END -> {
                    logger.trace {
                        "Device is classified as $performanceCategory and the preload count is $DEFAULT_PRELOAD_COUNT_LOW_END_DEVICE"
                    }
                    DEFAULT_PRELOAD_COUNT_LOW_END_DEVICE
                }
            }
        }

        /**
         * Returns an empty set when pageCount is 0 or the window lies wholly outside 0 until
         * pageCount.
         */
        suspend fun getPagesWindow(pageIndex: Int, pageCount: Int): Set<Int> {
            val count = getPreloadCount()
            // The window puts count / 2 pages before pageIndex and the rest, less the current
            // page, after it; the counts 3, 5 and 7 are odd, so it is symmetric.
            val before = count / 2
            // For count 5, pageIndex 0 and pageCount 10, the range -2..2 filters to {0, 1, 2}.
            return (pageIndex - before..pageIndex + (count - before - 1))
                .filter { it in 0..<pageCount }.toSet()
        }

        /**
         * Gives the plain decimal form with no grouping or abbreviation.
         */
        fun formatCount(count: Int): String {
            return count.toString()
        }
    }
}
