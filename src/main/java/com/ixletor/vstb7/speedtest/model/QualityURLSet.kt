/*
 * Groups three URLs by quality level, listed low, medium, then high.
 */
package com.ixletor.vstb7.speedtest.model

import java.net.URL

data class QualityURLSet(
    val low: URL,
    val medium: URL,
    val high: URL
) {

    fun asList(): List<URL> {
        return listOf(low, medium, high)
    }
}
