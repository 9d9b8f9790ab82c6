/*
 * Lists the display resolution tiers, and each one's pixels getter gives a fixed width and height.
 * The Moshi @Json name is the label used in JSON, so TWO_K, FOUR_K and EIGHT_K appear as 2K, 4K
 * and 8K. Each read builds a new DisplayPixelSize, and its data-class equality compares by value.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.Json

/**
 * An Enum with the supported format of Display Resolution.
 */
enum class DisplayResolution : VideoResolutionFormats {
    @Json(name = "HD") HD {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(width = 1280, height = 720)
    },
    @Json(name = "FHD") FHD {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(width = 1920, height = 1080)
    },
    /**
     * TWO_K has the same 1080 height as FHD and differs only in width (2048 against 1920), so
     * comparing heights alone cannot tell them apart.
     */
    @Json(name = "2K") TWO_K {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(width = 2048, height = 1080)
    },
    @Json(name = "QHD") QHD {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(width = 2560, height = 1440)
    },
    @Json(name = "4K") FOUR_K {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(width = 3840, height = 2160)
    },
    @Json(name = "8K") EIGHT_K {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(width = 7680, height = 4320)
    }
}
