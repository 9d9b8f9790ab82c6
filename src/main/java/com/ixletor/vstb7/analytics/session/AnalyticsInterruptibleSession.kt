package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.error.Error

/**
 * An [AnalyticsSession] that can be interrupted while it runs and resumed afterwards.
 *
 * @param <P> The request used to start the tracking session.
 * @param <E> The error which can be reported while stopping.
 * @param <I> The event reported when the session is interrupted or resumed.
 */
public interface AnalyticsInterruptibleSession<P, E : Error, I> : AnalyticsSession<P, E> {
    /**
     * Reports that the ongoing session is interrupted.
     *
     * @param[value] The event describing the interruption.
     */
    public fun interruptStart(value: I)

    /**
     * Reports that the interrupted session resumes.
     *
     * @param[value] The event describing the end of the interruption.
     */
    public fun interruptEnd(value: I)
}
