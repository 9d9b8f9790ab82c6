/*
 * Wraps one read-only endpoint string as a configuration value.
 */
package com.ixletor

class BookmarkServiceConfig(val bookmarkServiceEndpoint: String)
