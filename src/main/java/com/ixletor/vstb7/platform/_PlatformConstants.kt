@file:JvmName("_PlatformConstants")

package com.ixletor.vstb7.platform

/**
 * @suppress
 */
public const val PLATFORM_DOMAIN: String = "com.ixletor.vstb7"
