package com.ixletor.vstb7.platform

import kotlinx.coroutines.CoroutineScope

/**
 * Marks that a class has a scope that is used to launch coroutines
 *
 * e.g. An Activity with its lifecycle scope set as the [coroutineScope]
 */
interface CoroutineScopeContainer {
    /**
     * Implementations supply this scope. Cancelling it cancels every coroutine launched in it.
     */
    val coroutineScope: CoroutineScope
}
