/*
 * Holds an event name with optional attributes, which default to null.
 */
package com.ixletor.vstb7.analytics.model

data class CustomEvent(val event: String, val attributes: Map<String,Any>? = null)
