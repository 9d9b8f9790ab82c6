package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger

/**
 * An interface entity to start specific analytics tracking session.
 *
 * @param <P> The playback/download/carousel request used to start a tracking session.
 * @param <E> The playback/download error which can be occurred while starting.
 */
public interface AnalyticsSession<P, E: Error> {
    /**
     * This enum depicts the state of the analytics session.
     *
     * @sample STARTED
     * @sample INTERRUPTED
     * @sample STOPPED
     */
    enum class State {
        /**
         * This state indicates that the analytics session has been started.
         */
        STARTED,
        /**
         * This state indicates that the analytics session has been interrupted.
         */
        INTERRUPTED,
        /**
         * This state indicates that the analytics session has been stopped.
         */
        STOPPED
    }

    /**
     * The analytics session configuration.
     */
    var configs: List<AnalyticsReporter.Configuration>

    /**
     * The logger configurations.
     */
    var logger: Logger

    /**
     * The internal state of the analytics session.
     */
    var state: State

    /**
     * Denotes the state of the analytics framework connection: **true** if the analytics framework
     * was correctly loaded, **false** otherwise.
     */
    var isAnalyticsSystemConnected: Boolean

    /**
     * The entry point to start the analytics session.
     *
     * @param[value] The `Playback/Download/Carousel` request can be provided while starts the `analytics` session.
     */
    fun start(value: P)

    /**
     * Stop ongoing session related to analytics
     *
     * @param[error] To provide `playback/download error` object while stopping.
     */
    fun stop(error: E?)
}
