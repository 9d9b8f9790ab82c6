/*
 * Declares how a session hands string key-value metadata to its analytics reporters.
 */
package com.ixletor.vstb7.analytics.session

/**
 * Publishes dynamic metadata.
 */
public interface AnalyticsSessionMetadataPublisher {
    public fun addMetadata(metadata: Map<String, String>)
    public fun updateMetadata(metadata: Map<String, String>)
}
