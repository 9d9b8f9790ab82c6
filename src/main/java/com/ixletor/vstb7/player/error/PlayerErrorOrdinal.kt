/*
 * Marker annotation with SOURCE retention, so it is absent at runtime.
 */
package com.ixletor.vstb7.player.error

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class PlayerErrorOrdinal
