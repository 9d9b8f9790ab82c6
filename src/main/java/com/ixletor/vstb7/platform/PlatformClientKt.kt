/*
 * Classifies the device's display into a DisplayResolution and supplies the application Context.
 * Each supported mode of the default display is turned to landscape and classified by
 * filterSupportedDisplayResolution through a top-down chain of inclusive size-range checks, and
 * the highest class found wins. The 4K and 8K classes also require an HEVC decoder, looked up
 * through MediaCodecList.
 */
@file:JvmName("PlatformClientKt")

package com.ixletor.vstb7.platform

import android.app.Application
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Display
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.core.view.DisplayCompat

private const val BACKSLASH = "/"
private const val COMMA = ","
const val SIZE_UNSET = -1

internal fun computeDeviceMaxSupportedDisplayResolution(): DisplayResolution {
    val applicationContext = getApplicationContext()

    val displayManagerCompat = DisplayManagerCompat.getInstance(applicationContext)
    val defaultDisplay = displayManagerCompat.getDisplay(Display.DEFAULT_DISPLAY)

    // Without a default display the result is HD. With no supported modes the list is empty, and
    // findMaxSupportedDisplayResolution falls through to its else branch.
    return defaultDisplay?.let { display ->
        val supportedDisplayModes = DisplayCompat.getSupportedModes(applicationContext, display)
        val displayCapabilities = supportedDisplayModes.map {
            // Puts the longer side in width so portrait and landscape modes compare against the
            // same thresholds. A square mode takes the else branch, where the swap changes
            // nothing.
            if (it.physicalHeight < it.physicalWidth) {
                // Horizontal resolution
                filterSupportedDisplayResolution(DisplayPixelSize(it.physicalWidth, it.physicalHeight))
            } else {
                // Vertical resolution
                filterSupportedDisplayResolution(DisplayPixelSize(it.physicalHeight, it.physicalWidth))
            }
        }

        findMaxSupportedDisplayResolution(displayCapabilities)
    } ?: DisplayResolution.HD
}

internal fun filterSupportedDisplayResolution(displayDimensions: DisplayPixelSize): DisplayResolution {
    // Order matters because neighbouring ranges share their bounds. A mode exactly at TWO_K pixels
    // also passes isFHDSupported but is checked for TWO_K first. A mode exactly at FOUR_K pixels
    // without an HEVC decoder fails is4KSupported and lands in QHD.
    return when {
        is8KSupported(displayDimensions) -> DisplayResolution.EIGHT_K
        is4KSupported(displayDimensions) -> DisplayResolution.FOUR_K
        isQHDSupported(displayDimensions) -> DisplayResolution.QHD
        is2KSupported(displayDimensions) -> DisplayResolution.TWO_K
        isFHDSupported(displayDimensions) -> DisplayResolution.FHD
        isHDSupported(displayDimensions) -> DisplayResolution.HD
        else -> DisplayResolution.FHD
    }
}

// ------------------------------------------------- HELPER FUNCTIONS -----------------------------------------------------

private fun findMaxSupportedDisplayResolution(displayResolutions: List<DisplayResolution>): DisplayResolution {
    // Walks from the highest class down, so one 8K-capable mode makes the whole display EIGHT_K
    // regardless of the others.
    return when {
        displayResolutions.contains(DisplayResolution.EIGHT_K) -> DisplayResolution.EIGHT_K
        displayResolutions.contains(DisplayResolution.FOUR_K) -> DisplayResolution.FOUR_K
        displayResolutions.contains(DisplayResolution.QHD) -> DisplayResolution.QHD
        displayResolutions.contains(DisplayResolution.TWO_K) -> DisplayResolution.TWO_K
        displayResolutions.contains(DisplayResolution.FHD) -> DisplayResolution.FHD
        displayResolutions.contains(DisplayResolution.HD) -> DisplayResolution.HD
        else -> DisplayResolution.FHD
    }
}

internal fun getApplicationContext(): Context {
    // Reads the current application through the hidden ActivityThread API.
    val applicationClass = Class.forName("android.app.ActivityThread")
    // The null receiver invokes currentApplication as a static method, and a null result makes the
    // cast to Application throw.
    return (applicationClass.getMethod("currentApplication")
        .invoke(null) as Application).applicationContext
}

internal fun is2KSupported(displayDimensions: DisplayPixelSize): Boolean = displayDimensions.run {
    isDisplayDimensionsInRange(
        this,
        DisplayResolution.TWO_K.pixels,
        DisplayResolution.QHD.pixels,
    )
}

internal fun is4KSupported(displayDimensions: DisplayPixelSize): Boolean = displayDimensions.run {
    isDisplayDimensionsInRange(
        this,
        DisplayResolution.FOUR_K.pixels,
        DisplayResolution.EIGHT_K.pixels,
    ) && isHevcCodecSupported()
}

internal fun is8KSupported(displayDimensions: DisplayPixelSize): Boolean = displayDimensions.run {
    // Has no upper bound, so anything at least EIGHT_K pixels in both width and height qualifies
    // once an HEVC decoder exists.
    width >= DisplayResolution.EIGHT_K.pixels.width && height >= DisplayResolution.EIGHT_K.pixels.height && isHevcCodecSupported()
}

private fun isDisplayDimensionsInRange(
    displayDimensions: DisplayPixelSize,
    lowerRangeDisplayDimensions: DisplayPixelSize,
    upperRangeDisplayDimensions: DisplayPixelSize,
): Boolean {
    val widthRange = IntRange(lowerRangeDisplayDimensions.width, upperRangeDisplayDimensions.width)
    val heightRange = IntRange(lowerRangeDisplayDimensions.height, upperRangeDisplayDimensions.height)
    // Both ranges are inclusive at each end and width and height are checked separately, so a mode
    // must fall inside on both axes.
    return displayDimensions.width in widthRange && displayDimensions.height in heightRange
}

internal fun isFHDSupported(displayDimensions: DisplayPixelSize): Boolean = displayDimensions.run {
    isDisplayDimensionsInRange(
        this,
        DisplayResolution.FHD.pixels,
        DisplayResolution.TWO_K.pixels,
    )
}

internal fun isHDSupported(displayDimensions: DisplayPixelSize): Boolean = displayDimensions.run {
    isDisplayDimensionsInRange(
        this,
        DisplayResolution.HD.pixels,
        DisplayResolution.FHD.pixels,
    )
}

/**
 * Array.contains compares whole strings, so only decoders listing exactly the HEVC MIME type
 * count, unlike the substring match in getSupportedCodecsString. The codec list is rebuilt on each
 * call.
 */
fun isHevcCodecSupported(): Boolean {
    // Filter only decoder codecs
    return MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        .filterNot { it.isEncoder }
        // Check whether HEVC is supported
        .any { it.supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_HEVC) }
}

internal fun isQHDSupported(displayDimensions: DisplayPixelSize): Boolean = displayDimensions.run {
    isDisplayDimensionsInRange(
        this,
        DisplayResolution.QHD.pixels,
        DisplayResolution.FOUR_K.pixels,
    )
}
