/*
 * Resolves Dispatchers.Main each time the property is read.
 */
package adapter

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal val mainDispatcher: CoroutineDispatcher
    get() = Dispatchers.Main
