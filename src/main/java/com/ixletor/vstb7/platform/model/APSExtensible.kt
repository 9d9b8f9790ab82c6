/*
 * Gives models a common optional map of extra key-value data.
 */
package com.ixletor.vstb7.platform.model

interface APSExtensible {
    val customExtensions: Map<String, Any>?
}
