/*
 * Marks an interruption's start and end; unlike DownloadEvent, no string is attached.
 */
package com.ixletor.vstb7.analytics.model

enum class InterruptEvent {
    INTERRUPT_START,
    INTERRUPT_END
}
