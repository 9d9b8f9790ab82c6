/*
 * Names where an image comes from: QUICKPLAY, or OTHER for anything else.
 */
package com.ixletor.vstb7.shorts.internal.model

enum class ImageProvider {
    QUICKPLAY,
    OTHER
}
