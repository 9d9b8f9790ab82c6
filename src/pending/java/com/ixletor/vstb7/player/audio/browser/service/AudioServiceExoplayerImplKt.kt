/*
 * Declares a file-private hour-to-millisecond factor, 60 × 60 × 1000 = 3,600,000.
 */
package com.ixletor.vstb7.player.audio.browser.service

private const val HR_TO_MS_CONVERSION_FACTOR = 60 * 60 * 1000
