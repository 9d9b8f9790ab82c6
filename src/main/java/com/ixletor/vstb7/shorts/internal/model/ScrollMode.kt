/*
 * Tells whether a scroll came from the user or from moving on automatically.
 */
package com.ixletor.vstb7.shorts.internal.model

public enum class ScrollMode {
    USER_INITIATED, AUTO_NEXT
}
