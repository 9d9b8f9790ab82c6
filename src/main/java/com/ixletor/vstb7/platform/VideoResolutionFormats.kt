/*
 * Describes a video resolution format by its display pixel size.
 */
package com.ixletor.vstb7.platform

public interface VideoResolutionFormats {
    public val pixels: DisplayPixelSize
}
