package com.ixletor.vstb7.analytics.session.app

/**
 * Name of the periodic throttle fetcher.
 */
internal const val PERIODIC_THROTTLE_FETCHER = "periodic_throttle_fetcher"
